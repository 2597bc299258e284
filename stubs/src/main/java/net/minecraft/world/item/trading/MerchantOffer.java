// Stand-in for Minecraft's MerchantOffer: only what Sanctuary calls.
package net.minecraft.world.item.trading;

public class MerchantOffer {
}
