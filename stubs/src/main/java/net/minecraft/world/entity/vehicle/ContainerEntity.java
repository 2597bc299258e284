// Stand-in for Minecraft's ContainerEntity: only what Sanctuary calls.
package net.minecraft.world.entity.vehicle;

public interface ContainerEntity {

    default net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getContainerLootTable() {
        return null;
    }
}
