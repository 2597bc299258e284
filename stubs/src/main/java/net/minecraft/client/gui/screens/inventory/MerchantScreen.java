// Stand-in for Minecraft's MerchantScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class MerchantScreen extends AbstractContainerScreen<net.minecraft.world.inventory.MerchantMenu> {
    public MerchantScreen(net.minecraft.world.inventory.MerchantMenu menu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component title) { super(menu, inventory, title, 276, 166); }
}
