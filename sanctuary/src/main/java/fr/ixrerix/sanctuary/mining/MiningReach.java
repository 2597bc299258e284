/*
 * Computes block reach for mining by replacing vanilla's survival base with the rank's reach.
 * Creative and spectator players, and players without progress, keep vanilla's value unchanged.
 */
package fr.ixrerix.sanctuary.mining;

import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Vanilla's creative-aware base continuously extended by one mining dimension rank. */
public final class MiningReach {
    private MiningReach() {}

    public static double range(Player player) {
        double vanilla = player.blockInteractionRange();
        ProgressRecord progress = ProgressEffects.get(player);
        if (progress == null || player.isCreative() || player.isSpectator()) return vanilla;
        double vanillaSurvival = 4.5;
        // Swaps the 4.5 base for the rank's reach and keeps other modifiers, e.g. vanilla 4.5 at
        // rank 7 gives 4.5 + 5.5 - 4.5 = 5.5, and rank 0 gives 3.0. The result never drops below
        // zero.
        return Math.max(0, vanilla + MiningLimits.reach(progress.mining()) - vanillaSurvival);
    }

    public static boolean within(Player player, BlockPos pos, double buffer) {
        double range = range(player) + buffer;
        // Compares squared values: the eye's distance to the nearest point of the block's box must
        // be strictly less than the range plus buffer.
        return new AABB(pos).distanceToSqr(player.getEyePosition()) < range * range;
    }
}
