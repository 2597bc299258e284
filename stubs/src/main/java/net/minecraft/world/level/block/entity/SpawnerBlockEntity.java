// Stand-in for Minecraft's SpawnerBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class SpawnerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    private final net.minecraft.world.level.BaseSpawner spawner = new net.minecraft.world.level.BaseSpawner();

    public net.minecraft.world.level.BaseSpawner getSpawner() {
        return spawner;
    }
}
