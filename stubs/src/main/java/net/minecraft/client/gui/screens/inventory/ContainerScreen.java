// Stand-in for Minecraft's ContainerScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.network.chat.Component;

public class ContainerScreen extends AbstractContainerScreen<net.minecraft.world.inventory.ChestMenu> {
    /**
     * The height is fixed at 222; Minecraft derives it from the chest's row count.
     */
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) { super(menu, inventory, title, 176, 222); }
}
