// Stand-in for Minecraft's MerchantOffer: only what Sanctuary calls.
package net.minecraft.world.item.trading;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final java.util.Optional<ItemCost> costB;
    private final net.minecraft.world.item.ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;

    public MerchantOffer(ItemCost baseCostA, java.util.Optional<ItemCost> costB, net.minecraft.world.item.ItemStack result, int uses, int maxUses, int xp) {
        this.baseCostA = baseCostA; this.costB = costB; this.result = result; this.uses = uses; this.maxUses = maxUses; this.xp = xp;
    }
    public ItemCost getItemCostA() { return baseCostA; }
    public java.util.Optional<ItemCost> getItemCostB() { return costB; }
    /**
     * Gives the base cost only, while Minecraft adjusts the count for demand, special price and
     * price multiplier.
     */
    public net.minecraft.world.item.ItemStack getCostA() { return baseCostA.itemStack(); }
    public net.minecraft.world.item.ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(net.minecraft.world.item.ItemStack.EMPTY); }
    public net.minecraft.world.item.ItemStack getResult() { return result; }
    public net.minecraft.world.item.ItemStack assemble() { return result.copy(); }
    public int getUses() { return uses; }
    public int getMaxUses() { return maxUses; }
    public int getXp() { return xp; }
    public void increaseUses() { uses++; }
    public MerchantOffer copy() { return new MerchantOffer(baseCostA, costB, result.copy(), uses, maxUses, xp); }
}
