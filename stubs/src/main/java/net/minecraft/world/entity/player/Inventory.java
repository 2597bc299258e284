// Stand-in for Minecraft's Inventory: only what Sanctuary calls.
package net.minecraft.world.entity.player;

public class Inventory implements net.minecraft.world.Container {
    public final net.minecraft.world.entity.player.Player player;

    public net.minecraft.world.item.ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : net.minecraft.world.item.ItemStack.EMPTY;
    }

    /**
     * Always slot 0 here; Minecraft searches the hotbar for an empty or replaceable slot.
     */
    public int getSuitableHotbarSlot() {
        return 0;
    }

    /**
     * Always false here; Minecraft accepts stacks that are undamaged, unenchanted and unnamed.
     */
    public static boolean isUsableForCrafting(net.minecraft.world.item.ItemStack stack) {
        return false;
    }
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    /** Main storage (0-35), then feet, legs, chest, head (36-39) and the offhand (40). */
    private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> slots = net.minecraft.core.NonNullList.withSize(41, net.minecraft.world.item.ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) { this.player = player; }
    @Override public int getContainerSize() { return slots.size(); }
    @Override public void setItem(int slot, net.minecraft.world.item.ItemStack stack) { slots.set(slot, stack); }
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return player == this.player; }
    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
    public boolean add(net.minecraft.world.item.ItemStack stack) { return add(-1, stack); }
    /**
     * The preferred slot is ignored here, while Minecraft fills that slot when one is given.
     */
    public boolean add(int preferred, net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            net.minecraft.world.item.ItemStack there = slots.get(slot);
            if (!there.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < getMaxStackSize(there)) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(there) - there.getCount());
                there.grow(moved); stack.shrink(moved);
                if (stack.isEmpty()) return true;
            }
        }
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) if (slots.get(slot).isEmpty()) { slots.set(slot, stack.copyAndClear()); return true; }
        return false;
    }
    public void placeItemBackInInventory(net.minecraft.world.item.ItemStack stack, net.minecraft.util.Prediction prediction) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false, prediction);
    }
}
