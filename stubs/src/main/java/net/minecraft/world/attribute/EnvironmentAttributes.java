// Stand-in for Minecraft's EnvironmentAttributes: only what Sanctuary calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
}
