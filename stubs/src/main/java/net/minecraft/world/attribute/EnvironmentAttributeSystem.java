// Stand-in for Minecraft's EnvironmentAttributeSystem: only what Sanctuary calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributeSystem {
}
