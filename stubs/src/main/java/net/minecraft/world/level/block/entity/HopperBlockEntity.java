// Stand-in for Minecraft's HopperBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class HopperBlockEntity extends net.minecraft.world.level.block.entity.BaseContainerBlockEntity {
}
