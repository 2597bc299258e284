// Stand-in for Minecraft's MerchantScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class MerchantScreen {
}
