// Stand-in for Minecraft's LootTable: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
