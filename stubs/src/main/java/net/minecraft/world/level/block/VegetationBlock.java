// Stand-in for Minecraft's VegetationBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class VegetationBlock {
}
