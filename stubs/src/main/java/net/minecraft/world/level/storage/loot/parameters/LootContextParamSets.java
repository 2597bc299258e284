// Stand-in for Minecraft's LootContextParamSets: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
}
