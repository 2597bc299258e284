// Stand-in for Minecraft's StructureBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class StructureBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
