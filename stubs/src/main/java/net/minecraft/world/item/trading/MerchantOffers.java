// Stand-in for Minecraft's MerchantOffers: only what Sanctuary calls.
package net.minecraft.world.item.trading;

public class MerchantOffers extends java.util.ArrayList<MerchantOffer> {
    public MerchantOffers copy() { MerchantOffers copy = new MerchantOffers(); for (MerchantOffer offer : this) copy.add(offer.copy()); return copy; }
}
