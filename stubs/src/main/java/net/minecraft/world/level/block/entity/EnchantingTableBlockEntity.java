// Stand-in for Minecraft's EnchantingTableBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class EnchantingTableBlockEntity {
}
