/*
 * Chooses the blocks of a vein. canStart gates the origin: the player is alive and not spectating,
 * the block is permitted and within reach, it is exactly what the player's ray hits, it is
 * eligible, and the held item can destroy it. collect then floods breadth-first across the six
 * face neighbours. It keeps blocks of the origin's block type that lie within SEARCH_RADIUS of the
 * origin on every axis, up to the rank's block limit. preview runs the same flood with every
 * position allowed. The result is in breadth-first order from the origin, the order in which
 * MiningSession charges and breaks.
 */
package fr.ixrerix.sanctuary.mining;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Finds a connected same-block vein within a 15×15×15 search cube centred on the origin. */
public final class VeinSelection {
    private VeinSelection() {}

    /** Server gate for starting one mining gesture. */
    public static boolean canStart(ServerPlayer player, BlockPos origin) {
        if (!player.isAlive() || player.isSpectator() || !permitted(player, origin) || !MiningReach.within(player, origin, 0)) return false;
        // The origin must be the block vanilla's own ray actually hits, so hidden or through-wall
        // blocks cannot be selected.
        HitResult hit = player.pick(MiningReach.range(player), 1f, false);
        return hit instanceof BlockHitResult result && hit.getType() != HitResult.Type.MISS
                && result.getBlockPos().equals(origin) && eligible(player.level(), origin)
                && player.getMainHandItem().canDestroyBlock(player.level().getBlockState(origin), player.level(), origin, player);
    }

    public static boolean permitted(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        // Covers build height, loaded chunks, the world border and interaction rights, plus the
        // game mode's block-action restrictions.
        return level.isInWorldBounds(pos) && level.isLoaded(pos) && level.getWorldBorder().isWithinBounds(pos)
                && level.mayInteract(player, pos)
                && !player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer());
    }

    /** @return whether a block can participate in a caller-authorised vein operation */
    public static boolean eligible(Level level, BlockPos pos) {
        if (!level.isInWorldBounds(pos) || !level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        // Negative destroy speed marks unbreakable blocks; blocks with block entities and air are
        // excluded too.
        return !state.isAir() && !state.hasBlockEntity() && state.getDestroySpeed(level, pos) >= 0;
    }

    public static List<BlockPos> collect(ServerPlayer player, BlockPos origin, int rank) {
        return canStart(player, origin) ? collect(player.level(), origin, rank, pos -> permitted(player, pos)) : List.of();
    }

    public static List<BlockPos> preview(Level level, BlockPos origin, int rank) {
        return collect(level, origin, rank, pos -> true);
    }

    private static List<BlockPos> collect(Level level, BlockPos origin, int rank, Predicate<BlockPos> allowed) {
        if (level == null || !eligible(level, origin) || !allowed.test(origin)) return List.of();
        // Matches by Block, not by state, so differing states of the same block join one vein.
        Block block = level.getBlockState(origin).getBlock();
        int limit = MiningLimits.blocks(rank);
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        HashSet<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        // Immutable copies keep a mutable origin from changing set membership later.
        result.add(origin.immutable());
        seen.add(origin.immutable());
        frontier.add(origin.immutable());
        // The limit bounds the vein, e.g. rank 0 allows 1 block, so the loop never runs and only
        // the origin returns.
        while (!frontier.isEmpty() && result.size() < limit) {
            BlockPos current = frontier.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (Math.abs(next.getX() - origin.getX()) > MiningLimits.SEARCH_RADIUS
                        || Math.abs(next.getY() - origin.getY()) > MiningLimits.SEARCH_RADIUS
                        || Math.abs(next.getZ() - origin.getZ()) > MiningLimits.SEARCH_RADIUS
                        || !seen.add(next) || !eligible(level, next) || !level.getBlockState(next).is(block)) continue;
                // A refused position stays marked as seen and is never expanded, so the flood
                // cannot pass through it.
                if (!allowed.test(next)) continue;
                result.add(next);
                frontier.addLast(next);
                // Stops mid-direction as soon as the limit is reached, so later neighbours of this
                // block are not added.
                if (result.size() >= limit) break;
            }
        }
        // Returns an immutable list that keeps the breadth-first insertion order.
        return List.copyOf(result);
    }
}
