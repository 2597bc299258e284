// Stand-in for Minecraft's LootTable: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
    /** No loot data here: a table rolls nothing. */
    public it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.world.item.ItemStack> getRandomItems(LootParams params) { return new it.unimi.dsi.fastutil.objects.ObjectArrayList<>(); }
}
