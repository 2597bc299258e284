// Stand-in for Minecraft's JigsawBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class JigsawBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
