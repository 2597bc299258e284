// Stand-in for Minecraft's LootContextParams: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
