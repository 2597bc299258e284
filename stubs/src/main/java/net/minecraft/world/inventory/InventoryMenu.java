// Stand-in for Minecraft's InventoryMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    private final net.minecraft.world.entity.player.Player owner;

    public InventoryMenu(net.minecraft.world.entity.player.Inventory inventory, boolean active, net.minecraft.world.entity.player.Player owner) {
        super(null, 0);
        this.owner = owner;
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
