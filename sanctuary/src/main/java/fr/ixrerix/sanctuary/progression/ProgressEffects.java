/*
 * Binds each player to its ProgressRecord and turns ranks into gameplay limits. apply binds the
 * record, replaces two attribute modifiers and clamps health, food and air to the new maxima. The
 * query methods read two weak-key maps holding the same record, one keyed by player and one by its
 * FoodData. Unbound players and food fall back to unrestricted answers or 20.
 */
package fr.ixrerix.sanctuary.progression;

import com.google.common.collect.MapMaker;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.inventory.HotbarRows;
import fr.ixrerix.sanctuary.inventory.SanctuaryExtendedInventoryMenu;
import fr.ixrerix.sanctuary.mining.MiningLimits;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

public final class ProgressEffects {
    /**
     * Guava weak keys compare by identity, and entries vanish once the key is collected.
     */
    private static final Map<Player, ProgressRecord> PLAYERS = new MapMaker().weakKeys().makeMap();
    private static final Map<FoodData, ProgressRecord> FOOD = new MapMaker().weakKeys().makeMap();
    private ProgressEffects() {}
    public static ProgressRecord get(Player player) { return PLAYERS.get(player); }
    public static boolean canSprint(Player player) {
        if (LyingService.active(player)) return false;
        ProgressRecord p = get(player);
        // Outside creative and spectator, water needs the swimming aptitude, and sprinting needs
        // flight, riding, or food above 6 counted up to maxFood. With hunger 0, maxFood is 6, so
        // sprinting stays off.
        return p == null || player.isCreative() || player.isSpectator()
                || ((!player.isInWater() || canSwim(player)) && (player.getAbilities().mayfly || player.isPassenger()
                || java.lang.Math.min(p.maxFood(), player.getFoodData().getFoodLevel()) > 6));
    }

    public static boolean canSwim(Player player) {
        ProgressRecord p = get(player);
        return p == null || p.swimming() || player.isCreative() || player.isSpectator();
    }
    public static void bind(Player player, ProgressRecord progress) {
        PLAYERS.put(player, progress); FOOD.put(player.getFoodData(), progress);
        ((SanctuaryExtendedInventoryMenu) player.inventoryMenu).sanctuary$ensureExtendedInventory();
    }
    public static void clear(Player player) { PLAYERS.remove(player); FOOD.remove(player.getFoodData()); }
    public static boolean boundFood(FoodData food) { return FOOD.containsKey(food); }
    public static int foodCapacity(FoodData food) { ProgressRecord p = FOOD.get(food); return p == null ? 20 : p.maxFood(); }

    public static void apply(ServerPlayer player, ProgressRecord progress) {
        // A selected row at or beyond inventoryRows is reset to 0, e.g. row 2 when inventory 1
        // gives 2 rows.
        if (HotbarRows.selected(player) >= progress.inventoryRows()) HotbarRows.select(player, 0);
        bind(player, progress);
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        Identifier id = SanctuaryMod.id("progression/vitality");
        // Removing by id first keeps repeated calls from stacking. Against the vanilla base of 20,
        // the offset yields maxHealth, e.g. vitality 0 gives -14 and 6 health.
        health.removeModifier(id); health.addTransientModifier(new AttributeModifier(
                id, progress.maxHealth() - 20, AttributeModifier.Operation.ADD_VALUE));
        AttributeInstance mining = player.getAttribute(Attributes.BLOCK_BREAK_SPEED);
        Identifier miningId = SanctuaryMod.id("progression/mining");
        mining.removeModifier(miningId);
        // ADD_MULTIPLIED_TOTAL with speed - 1 multiplies the final break speed by
        // MiningLimits.speed(rank).
        mining.addTransientModifier(new AttributeModifier(miningId,
                MiningLimits.speed(progress.mining()) - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // Runs after the modifier change, so health above a lowered maximum is cut down to it.
        player.setHealth(java.lang.Math.min(player.getHealth(), player.getMaxHealth()));
        player.getFoodData().setFoodLevel(java.lang.Math.min(player.getFoodData().getFoodLevel(), progress.maxFood()));
        player.getFoodData().setSaturation(player.getFoodData().getSaturationLevel());
        player.setAirSupply(java.lang.Math.min(player.getAirSupply(), progress.maxAir()));
    }

    /**
     * Counts the total points needed to reach a level, e.g. 160 at level 10 and (2000 - 1620 +
     * 720) / 2 = 550 at level 20. Each numerator is even, so halving is exact.
     */
    public static long xpAtLevel(int level) {
        long x = java.lang.Math.max(0, level);
        if (x <= 16) return x * x + 6 * x;
        if (x <= 31) return (5 * x * x - 81 * x + 720) / 2;
        return (9 * x * x - 325 * x + 4440) / 2;
    }

    public static int deathXp(Player player, double fraction) {
        long total = xpAtLevel(player.experienceLevel)
                + java.lang.Math.round(player.experienceProgress * player.getXpNeededForNextLevel());
        // Adds the points into the current level before scaling. For example, level 10 with no
        // progress at fraction 0.5 yields 80.
        return (int) java.lang.Math.min(Integer.MAX_VALUE, java.lang.Math.floor(total * fraction));
    }
}
