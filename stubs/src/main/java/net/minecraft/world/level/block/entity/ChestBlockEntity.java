// Stand-in for Minecraft's ChestBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity extends net.minecraft.world.level.block.entity.BaseContainerBlockEntity {
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> lootTable;
    private long lootTableSeed;

    public void setLootTable(net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }
    /**
     * Empty here; Minecraft advances the lid's open animation.
     */
    public static void lidAnimateTick(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, ChestBlockEntity chest) { }
}
