/*
 * Checks VeinSelection.preview, which walks from the origin through connected blocks of the
 * origin's kind within a search radius. It returns them nearest first, cut to the count
 * MiningLimits allows for the rank. The test also shows that a mining gesture from a player
 * without the skill starts nothing, even on an eligible block.
 */
package fr.ixrerix.sanctuary.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.MapLevel;
import fr.ixrerix.sanctuary.gems.Gems;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Vein mining: the connected blocks of the same kind, nearest first, up to the rank's ceiling. */
class VeinSelectionTest {
    @Test
    void veinFollowsConnectedSameBlocksUpToTheRankCeiling() {
        MapLevel level = new MapLevel();
        BlockPos origin = new BlockPos(0, 20, 0);
        // Ore runs nine blocks east from the origin and two north; the sapphire on top is another
        // kind, and the ore two west is cut off by the empty block between.
        for (int i = 0; i <= 8; i++) level.setBlock(origin.east(i), Gems.RUBY.ore().defaultBlockState(), 3);
        for (int i = 1; i <= 2; i++) level.setBlock(origin.north(i), Gems.RUBY.ore().defaultBlockState(), 3);
        level.setBlock(origin.east(3).above(), Gems.SAPPHIRE.ore().defaultBlockState(), 3);
        level.setBlock(origin.west(2), Gems.RUBY.ore().defaultBlockState(), 3);
        List<BlockPos> all = VeinSelection.preview(level, origin, MiningLimits.MAX_RANK);
        // The eight blocks from the origin to east 7, plus the two north, make 10.
        assertEquals(10, all.size());
        assertEquals(origin, all.getFirst());
        assertFalse(all.contains(origin.west(2)));
        assertFalse(all.contains(origin.east(3).above()));
        // Past the 7-block search radius the vein stops.
        assertFalse(all.contains(origin.east(8)));
        // Rank 1 allows MiningLimits.blocks(1) = 4: the origin, its two neighbours at distance 1
        // and one of the two at distance 2.
        List<BlockPos> small = VeinSelection.preview(level, origin, 1);
        assertEquals(4, small.size());
        assertTrue(small.stream().allMatch(pos -> pos.distManhattan(origin) <= 2));
        // Starting below the origin, where no ore was placed, yields an empty selection.
        assertEquals(List.of(), VeinSelection.preview(level, origin.below(), 3));
        assertEquals(Set.of(1, 4, 256), Set.of(MiningLimits.blocks(0), MiningLimits.blocks(1), MiningLimits.blocks(9)));
        assertEquals(3, MiningLimits.requested(9, 3));

        // Without the mining skill a gesture starts nothing.
        ServerPlayer player = level.player(false);
        // The origin is eligible, as checked below, so only the missing skill stops the gesture.
        MiningManager.handle(player, new MiningPayload(1, true, origin, 3));
        assertFalse(MiningManager.active(player));
        assertTrue(VeinSelection.eligible(level, origin));
    }
}
