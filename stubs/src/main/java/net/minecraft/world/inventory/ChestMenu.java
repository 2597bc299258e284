// Stand-in for Minecraft's ChestMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final net.minecraft.world.Container container;

    private final int containerRows;

    public ChestMenu(MenuType<?> menuType, int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.Container container, int rows) {
        super(menuType, containerId);
        this.container = container;
        this.containerRows = rows;
        // The chest's rows of slots, then the player's inventory under them, as the host lays them out.
        for (int row = 0; row < rows; row++)
            for (int column = 0; column < 9; column++) addSlot(new Slot(container, column + row * 9, 8 + column * 18, 18 + row * 18));
        addStandardInventorySlots(inventory, 8, 18 + rows * 18 + 13);
    }

    public net.minecraft.world.Container getContainer() {
        return container;
    }

    /**
     * Always true; Minecraft asks the container's stillValid.
     */
    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return true;
    }

    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }
}
