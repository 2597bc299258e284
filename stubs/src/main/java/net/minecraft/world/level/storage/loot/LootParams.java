// Stand-in for Minecraft's LootParams: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot;

public class LootParams {
}
