// Stand-in for Minecraft's ItemCost: only what Sanctuary calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ItemCost(Item item, int count) {
    public ItemStack itemStack() { return new ItemStack(item, count); }
    /**
     * Matches on the item alone; Minecraft also tests required components.
     */
    public boolean test(ItemStack stack) { return stack.is(item); }
}
