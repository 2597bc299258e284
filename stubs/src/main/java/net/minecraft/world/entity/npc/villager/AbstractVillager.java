// Stand-in for Minecraft's AbstractVillager: only what Sanctuary calls.
package net.minecraft.world.entity.npc.villager;

public class AbstractVillager extends net.minecraft.world.entity.AgeableMob {
    private net.minecraft.world.entity.player.Player tradingPlayer;
    protected net.minecraft.world.item.trading.MerchantOffers offers = new net.minecraft.world.item.trading.MerchantOffers();
    private int villagerXp;

    protected AbstractVillager(net.minecraft.world.entity.EntityType<? extends AbstractVillager> type, net.minecraft.world.level.Level level) { super(type, level); }
    public net.minecraft.world.entity.player.Player getTradingPlayer() { return tradingPlayer; }
    public void setTradingPlayer(net.minecraft.world.entity.player.Player player) { tradingPlayer = player; }
    public net.minecraft.world.item.trading.MerchantOffers getOffers() { return offers; }
    /**
     * Only counts the use here; Minecraft's also rewards trade experience and fires the trade
     * advancement trigger.
     */
    public void notifyTrade(net.minecraft.world.item.trading.MerchantOffer offer) { offer.increaseUses(); }
    public int getVillagerXp() { return villagerXp; }
    public void overrideXp(int xp) { villagerXp = xp; }
}
