// Stand-in for Minecraft's CreativeModeInventoryScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    public CreativeModeInventoryScreen(net.minecraft.world.entity.player.Player player) {
        super(new ItemPickerMenu(player), player.getInventory(), net.minecraft.network.chat.CommonComponents.EMPTY);
    }

    public static class ItemPickerMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
        public ItemPickerMenu(net.minecraft.world.entity.player.Player player) {
            // Adds no slots, unlike Minecraft's picker menu, which lays out the item grid and
            // hotbar.
            super(null, 0);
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

    static class SlotWrapper extends net.minecraft.world.inventory.Slot {
        final net.minecraft.world.inventory.Slot target;

        SlotWrapper(net.minecraft.world.inventory.Slot target, int index, int x, int y) {
            super(target.container, index, x, y);
            this.target = target;
        }
    }
}
