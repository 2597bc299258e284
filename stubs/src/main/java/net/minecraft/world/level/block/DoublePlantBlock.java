// Stand-in for Minecraft's DoublePlantBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class DoublePlantBlock {
}
