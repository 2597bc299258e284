// Stand-in for Minecraft's BlockEntityType: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
}
