// Stand-in for Minecraft's TestBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class TestBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
