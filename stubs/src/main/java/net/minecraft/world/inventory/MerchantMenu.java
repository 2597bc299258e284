// Stand-in for Minecraft's MerchantMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class MerchantMenu {
}
