// Stand-in for Minecraft's LootItemConditionalFunction: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot.functions;

public class LootItemConditionalFunction {
}
