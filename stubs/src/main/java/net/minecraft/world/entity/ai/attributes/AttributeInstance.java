// Stand-in for Minecraft's AttributeInstance: only what Sanctuary calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
