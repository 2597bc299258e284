// Stand-in for Minecraft's SkullBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SkullBlock {
}
