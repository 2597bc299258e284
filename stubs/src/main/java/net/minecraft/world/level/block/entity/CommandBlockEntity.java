// Stand-in for Minecraft's CommandBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class CommandBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
