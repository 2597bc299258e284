// Stand-in for Minecraft's AbstractSkullBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class AbstractSkullBlock {
}
