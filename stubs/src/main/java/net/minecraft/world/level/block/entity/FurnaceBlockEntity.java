// Stand-in for Minecraft's FurnaceBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class FurnaceBlockEntity extends net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity {
}
