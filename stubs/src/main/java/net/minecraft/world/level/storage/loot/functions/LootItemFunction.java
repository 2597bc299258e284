// Stand-in for Minecraft's LootItemFunction: a loot function (its codec is an entry of BuiltInRegistries.LOOT_FUNCTION_TYPE).
package net.minecraft.world.level.storage.loot.functions;

public interface LootItemFunction {
}
