// Stand-in for Minecraft's GrowingPlantHeadBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class GrowingPlantHeadBlock {
}
