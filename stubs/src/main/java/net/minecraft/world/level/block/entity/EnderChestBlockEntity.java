// Stand-in for Minecraft's EnderChestBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class EnderChestBlockEntity {
}
