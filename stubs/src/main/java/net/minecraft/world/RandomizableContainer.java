// Stand-in for Minecraft's RandomizableContainer: only what Sanctuary calls.
package net.minecraft.world;

public interface RandomizableContainer extends net.minecraft.world.Container {
    net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable();
}
