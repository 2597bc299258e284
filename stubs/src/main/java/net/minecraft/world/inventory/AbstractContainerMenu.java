// Stand-in for Minecraft's AbstractContainerMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public final net.minecraft.core.NonNullList<net.minecraft.world.inventory.Slot> slots = net.minecraft.core.NonNullList.create();

    public final int containerId;

    private final MenuType<?> menuType;

    private net.minecraft.world.item.ItemStack carried = net.minecraft.world.item.ItemStack.EMPTY;

    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    protected net.minecraft.world.inventory.Slot addSlot(net.minecraft.world.inventory.Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public net.minecraft.world.item.ItemStack getCarried() {
        return carried;
    }

    public void setCarried(net.minecraft.world.item.ItemStack carried) {
        this.carried = carried;
    }

    public int getStateId() {
        return stateId;
    }

    /**
     * Empty here; Minecraft sends changed slots and data to listeners.
     */
    public void broadcastChanges() {
    }

    public void broadcastFullState() {
    }

    /**
     * Empty here; Minecraft returns the carried stack to the player or drops it.
     */
    public void removed(net.minecraft.world.entity.player.Player player) {
    }

    public abstract boolean stillValid(net.minecraft.world.entity.player.Player player);

    public abstract net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index);

    private final java.util.List<DataSlot> dataSlots = new java.util.ArrayList<>();
    protected DataSlot addDataSlot(DataSlot dataSlot) { dataSlots.add(dataSlot); return dataSlot; }
    /** The player's 27 storage slots at (x, y) and the hotbar 58 pixels lower, as the host lays them out. */
    protected void addStandardInventorySlots(net.minecraft.world.Container inventory, int x, int y) {
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column + row * 9 + 9, x + column * 18, y + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, x + column * 18, y + 58));
    }
    /**
     * Clicks do nothing here; Minecraft moves items according to the click type.
     */
    public void clicked(int slot, int button, ContainerInput input, net.minecraft.world.entity.player.Player player) {}
    public boolean clickMenuButton(net.minecraft.world.entity.player.Player player, int button) { return false; }
    /**
     * This fills the first empty slot in order, even if a later slot could merge; Minecraft merges
     * into matching stacks first and only then fills empty slots.
     */
    protected boolean moveItemStackTo(net.minecraft.world.item.ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        for (int i = backwards ? end - 1 : start; !stack.isEmpty() && (backwards ? i >= start : i < end); i += backwards ? -1 : 1) {
            Slot target = slots.get(i);
            net.minecraft.world.item.ItemStack there = target.getItem();
            if (there.isEmpty() && target.mayPlace(stack)) {
                target.set(stack.split(Math.min(stack.getCount(), target.getMaxStackSize(stack))));
                moved = true;
            } else if (!there.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(there, stack)) {
                int room = Math.min(target.getMaxStackSize(there), there.getMaxStackSize()) - there.getCount();
                if (room > 0) { int count = Math.min(room, stack.getCount()); there.grow(count); stack.shrink(count); target.setChanged(); moved = true; }
            }
        }
        return moved;
    }

    public void slotsChanged(net.minecraft.world.Container container) {
    }

    public boolean canTakeItemForPickAll(net.minecraft.world.item.ItemStack stack, Slot slot) {
        return true;
    }

    protected void clearContainer(net.minecraft.world.entity.player.Player player, net.minecraft.world.Container container) {
    }

    protected void addInventoryHotbarSlots(net.minecraft.world.Container inventory, int x, int y) {
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, x + column * 18, y));
    }
}
