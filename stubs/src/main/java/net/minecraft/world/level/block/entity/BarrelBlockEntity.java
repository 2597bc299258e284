// Stand-in for Minecraft's BarrelBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class BarrelBlockEntity extends net.minecraft.world.level.block.entity.BaseContainerBlockEntity {
}
