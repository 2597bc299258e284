// Stand-in for Minecraft's InventoryMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    private final net.minecraft.world.entity.player.Player owner;

    public InventoryMenu(net.minecraft.world.entity.player.Inventory inventory, boolean active, net.minecraft.world.entity.player.Player owner) {
        super(null, 0);
        this.owner = owner;
        // As the host lays them out: crafting result 0, the 2x2 grid 1-4, armor 5-8 (head first), inventory 9-44, offhand 45.
        net.minecraft.world.SimpleContainer crafting = new net.minecraft.world.SimpleContainer(5);
        for (int slot = 0; slot < 5; slot++) addSlot(new Slot(crafting, slot, 98 + slot % 2 * 18, 18 + slot / 2 * 18));
        for (int slot = 0; slot < 4; slot++) addSlot(new Slot(inventory, 39 - slot, 8, 8 + slot * 18));
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return true;
    }

    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }
}
