// Stand-in for Minecraft's TestInstanceBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class TestInstanceBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
