// Stand-in for Minecraft's CandleCakeBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class CandleCakeBlock {
}
