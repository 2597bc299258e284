// Stand-in for Minecraft's BuiltInLootTables: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot;

public class BuiltInLootTables {
}
