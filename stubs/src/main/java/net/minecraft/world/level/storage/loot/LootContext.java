// Stand-in for Minecraft's LootContext: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot;

public class LootContext {
}
