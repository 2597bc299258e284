// Stand-in for Minecraft's BlockEntityTicker: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityTicker<T> {
}
