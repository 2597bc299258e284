// Stand-in for Minecraft's SpawnerBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class SpawnerBlockEntity {
}
