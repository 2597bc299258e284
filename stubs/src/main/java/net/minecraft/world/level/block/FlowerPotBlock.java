// Stand-in for Minecraft's FlowerPotBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class FlowerPotBlock {
}
