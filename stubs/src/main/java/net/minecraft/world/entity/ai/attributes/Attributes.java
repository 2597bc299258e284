// Stand-in for Minecraft's Attributes: only what Sanctuary calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
