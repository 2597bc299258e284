// Stand-in for Minecraft's LootItemCondition: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot.predicates;

public class LootItemCondition {
}
