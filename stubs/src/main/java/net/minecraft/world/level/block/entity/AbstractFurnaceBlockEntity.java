// Stand-in for Minecraft's AbstractFurnaceBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class AbstractFurnaceBlockEntity {
}
