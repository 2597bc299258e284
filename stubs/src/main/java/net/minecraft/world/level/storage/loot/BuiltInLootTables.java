// Stand-in for Minecraft's BuiltInLootTables: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot;

public class BuiltInLootTables {
    public static final net.minecraft.resources.ResourceKey<LootTable> OCEAN_RUIN_WARM_ARCHAEOLOGY = key("archaeology/ocean_ruin_warm");
    public static final net.minecraft.resources.ResourceKey<LootTable> PIGLIN_BARTERING = key("gameplay/piglin_bartering");
    public static final net.minecraft.resources.ResourceKey<LootTable> UNDERWATER_RUIN_SMALL = key("chests/underwater_ruin_small");
    public static final net.minecraft.resources.ResourceKey<LootTable> VILLAGE_BUTCHER = key("chests/village/village_butcher");
    public static final net.minecraft.resources.ResourceKey<LootTable> VILLAGE_CARTOGRAPHER = key("chests/village/village_cartographer");
    public static final net.minecraft.resources.ResourceKey<LootTable> VILLAGE_FLETCHER = key("chests/village/village_fletcher");
    public static final net.minecraft.resources.ResourceKey<LootTable> VILLAGE_MASON = key("chests/village/village_mason");
    public static final net.minecraft.resources.ResourceKey<LootTable> VILLAGE_PLAINS_HOUSE = key("chests/village/village_plains_house");
    public static final net.minecraft.resources.ResourceKey<LootTable> VILLAGE_TOOLSMITH = key("chests/village/village_toolsmith");

    private static net.minecraft.resources.ResourceKey<LootTable> key(String path) {
        return net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, net.minecraft.resources.Identifier.withDefaultNamespace(path));
    }
}
