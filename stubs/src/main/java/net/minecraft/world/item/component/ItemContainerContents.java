// Stand-in for Minecraft's ItemContainerContents: only what Sanctuary calls.
package net.minecraft.world.item.component;

public class ItemContainerContents {

    public static final ItemContainerContents EMPTY = new ItemContainerContents(java.util.List.of());
    private final java.util.List<net.minecraft.world.item.ItemStack> items;

    private ItemContainerContents(java.util.List<net.minecraft.world.item.ItemStack> items) { this.items = items; }
    public static ItemContainerContents fromItems(java.util.List<net.minecraft.world.item.ItemStack> items) {
        int last = items.size();
        while (last > 0 && items.get(last - 1).isEmpty()) last--;
        return last == 0 ? EMPTY : new ItemContainerContents(items.subList(0, last).stream().map(net.minecraft.world.item.ItemStack::copy).toList());
    }
    public void copyInto(java.util.List<net.minecraft.world.item.ItemStack> target) {
        for (int slot = 0; slot < target.size(); slot++) target.set(slot, slot < items.size() ? items.get(slot).copy() : net.minecraft.world.item.ItemStack.EMPTY);
    }
    public Iterable<net.minecraft.world.item.ItemStack> nonEmptyItems() {
        return items.stream().filter(stack -> !stack.isEmpty()).toList();
    }
}
