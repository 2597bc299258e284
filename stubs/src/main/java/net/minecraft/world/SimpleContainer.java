// Stand-in for Minecraft's SimpleContainer: only what Sanctuary calls.
package net.minecraft.world;

/**
 * A fixed number of slots, all empty at first.
 */
public class SimpleContainer implements Container {
    private final int size;
    private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = net.minecraft.core.NonNullList.withSize(size, net.minecraft.world.item.ItemStack.EMPTY);
    }
    public net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> getItems() { return items; }
    @Override public int getContainerSize() { return size; }
    @Override public net.minecraft.world.item.ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : net.minecraft.world.item.ItemStack.EMPTY; }
    /**
     * Stores the stack as given; the game's SimpleContainer also trims its count to the slot's
     * maximum stack size.
     */
    @Override public void setItem(int slot, net.minecraft.world.item.ItemStack stack) { items.set(slot, stack); setChanged(); }
    @Override public net.minecraft.world.item.ItemStack removeItem(int slot, int amount) {
        net.minecraft.world.item.ItemStack taken = getItem(slot).split(amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }
    @Override public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) {
        net.minecraft.world.item.ItemStack stack = getItem(slot);
        if (stack.isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY;
        items.set(slot, net.minecraft.world.item.ItemStack.EMPTY);
        return stack;
    }
    @Override public boolean isEmpty() { for (net.minecraft.world.item.ItemStack stack : items) if (!stack.isEmpty()) return false; return true; }
    @Override public void clearContent() { for (int slot = 0; slot < items.size(); slot++) items.set(slot, net.minecraft.world.item.ItemStack.EMPTY); setChanged(); }
    /**
     * Does nothing here; the game's version notifies the container's listeners.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(net.minecraft.world.entity.player.Player player) { return true; }

    /**
     * Adds nothing to contents, where the game's version adds every slot's stack.
     */
    public void fillStackedContents(net.minecraft.world.entity.player.StackedItemContents contents) {
    }
}
