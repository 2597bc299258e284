// Stand-in for Minecraft's MerchantOffers: only what Sanctuary calls.
package net.minecraft.world.item.trading;

public class MerchantOffers extends java.util.ArrayList<MerchantOffer> {
}
