// Stand-in for Minecraft's Attribute: only what Sanctuary calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
