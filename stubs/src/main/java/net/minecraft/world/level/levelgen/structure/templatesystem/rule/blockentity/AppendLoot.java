// Stand-in for Minecraft's AppendLoot: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem.rule.blockentity;

public class AppendLoot implements RuleBlockEntityModifier {
    private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> lootTable;

    public AppendLoot(net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> lootTable) {
        this.lootTable = lootTable;
    }
}
