// Stand-in for Minecraft's ChestMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final net.minecraft.world.Container container;

    private final int containerRows;

    public ChestMenu(MenuType<?> menuType, int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.Container container, int rows) {
        super(menuType, containerId);
        this.container = container;
        this.containerRows = rows;
    }

    public net.minecraft.world.Container getContainer() {
        return container;
    }

    public int getRowCount() {
        return containerRows;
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
