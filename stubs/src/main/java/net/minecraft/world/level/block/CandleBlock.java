// Stand-in for Minecraft's CandleBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class CandleBlock {
}
