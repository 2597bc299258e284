// Stand-in for Minecraft's ChestBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity {
}
