/*
 * Works out how far a player can build. range adds the building rank's reach to the vanilla
 * interaction range, within tests one block against that distance, pickRange widens the target ray
 * when a block item is held, and grouped reports whether a group placement is underway for the
 * player.
 */
package fr.ixrerix.sanctuary.building;

import fr.ixrerix.sanctuary.mining.MiningReach;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.phys.AABB;

public final class BuildReach {
    private BuildReach() {}

    /**
     * Progress replaces the vanilla 4.5 with the rank's reach. With a vanilla range of 4.5, rank 7
     * gives 4.5 + 6.0 - 4.5 = 6.0 and rank 0 gives 3.0. Creative players, spectators and players
     * without progress keep the vanilla range, and the result never drops below zero.
     */
    public static double range(Player player) {
        double vanilla = player.blockInteractionRange();
        ProgressRecord progress = ProgressEffects.get(player);
        return progress != null && !player.isCreative() && !player.isSpectator()
                ? Math.max(0.0, vanilla + BuildingLimits.reach(progress.building()) - 4.5)
                : vanilla;
    }

    public static boolean within(Player player, BlockPos support, double buffer) {
        double range = range(player) + buffer;
        // Measures from the eyes to the nearest point of the block's box, comparing squares, and a
        // distance exactly at the range fails.
        return new AABB(support).distanceToSqr(player.getEyePosition()) < range * range;
    }

    public static double pickRange(Player player) {
        // The pick ray never falls short of the mining range, and a block item in either hand
        // stretches it to the build range as well.
        double base = Math.max(player.blockInteractionRange(), MiningReach.range(player));
        return player.getMainHandItem().getItem() instanceof BlockItem
                || player.getOffhandItem().getItem() instanceof BlockItem
                ? Math.max(base, range(player)) : base;
    }

    public static boolean grouped(Player player) {
        return player instanceof ServerPlayer server && BuildingManager.placing(server);
    }
}
