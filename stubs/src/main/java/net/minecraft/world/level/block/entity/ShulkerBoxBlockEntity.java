// Stand-in for Minecraft's ShulkerBoxBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class ShulkerBoxBlockEntity extends net.minecraft.world.level.block.entity.BaseContainerBlockEntity {
}
