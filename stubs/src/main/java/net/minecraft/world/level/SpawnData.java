// Stand-in for Minecraft's SpawnData: only what Sanctuary calls.
package net.minecraft.world.level;

public class SpawnData {
    private final net.minecraft.nbt.CompoundTag entityToSpawn;

    public SpawnData() {
        this(new net.minecraft.nbt.CompoundTag());
    }

    public SpawnData(net.minecraft.nbt.CompoundTag entityToSpawn) {
        this.entityToSpawn = entityToSpawn;
    }

    public net.minecraft.nbt.CompoundTag getEntityToSpawn() {
        return entityToSpawn;
    }
}
