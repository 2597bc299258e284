// Stand-in for Minecraft's SkullBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class SkullBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
