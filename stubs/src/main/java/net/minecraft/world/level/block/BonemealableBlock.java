// Stand-in for Minecraft's BonemealableBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class BonemealableBlock {
}
