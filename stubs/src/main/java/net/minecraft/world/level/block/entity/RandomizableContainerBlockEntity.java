// Stand-in for Minecraft's RandomizableContainerBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class RandomizableContainerBlockEntity extends BaseContainerBlockEntity implements net.minecraft.world.RandomizableContainer {
    protected net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> lootTable;

    @Override
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable() {
        return lootTable;
    }

    public void unpackLootTable(net.minecraft.world.entity.player.Player player) {
        // Only clears the key; the game fills the container first.
        lootTable = null;
    }
}
