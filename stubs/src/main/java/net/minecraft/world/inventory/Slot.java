// Stand-in for Minecraft's Slot: only what Sanctuary calls.
package net.minecraft.world.inventory;

/**
 * Reads and writes one index of its container, as the game's Slot does.
 */
public class Slot {
    public final net.minecraft.world.Container container;

    private final int slot;

    public int index;

    public int x;

    public int y;

    public Slot(net.minecraft.world.Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    protected void onSwapCraft(int amount) {
    }

    public int getContainerSlot() {
        return slot;
    }

    public net.minecraft.world.item.ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(net.minecraft.world.item.ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(net.minecraft.world.item.ItemStack newStack, net.minecraft.world.item.ItemStack oldStack) {
        set(newStack);
    }

    public void setChanged() {
        container.setChanged();
    }

    public boolean mayPlace(net.minecraft.world.item.ItemStack stack) {
        return true;
    }

    public boolean mayPickup(net.minecraft.world.entity.player.Player player) {
        return true;
    }

    public void onTake(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack stack) {
        setChanged();
    }

    /**
     * Does nothing here; the game's Slot compares the two counts and passes a positive gain on to
     * its other onQuickCraft.
     */
    public void onQuickCraft(net.minecraft.world.item.ItemStack oldStack, net.minecraft.world.item.ItemStack newStack) {
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(net.minecraft.world.item.ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public boolean isActive() {
        return true;
    }

    public boolean isFake() {
        return false;
    }

    public net.minecraft.resources.Identifier getNoItemIcon() {
        return null;
    }

    public net.minecraft.world.item.ItemStack safeClone(net.minecraft.world.entity.player.Player player) {
        return getItem().copy();
    }
    public net.minecraft.world.item.ItemStack remove(int amount) { return container.removeItem(slot, amount); }

    public void setByPlayer(net.minecraft.world.item.ItemStack stack) {
        setByPlayer(stack, getItem());
    }
}
