/*
 * Decides which blocks a group placement may fill, and checks each one again before it is used.
 * plan starts from the player's click, walks BuildPlane's positions around the clicked position,
 * shifts the hit by the same offset for each, and keeps a Target for each position that passes
 * context. context runs the full check again with the captured view applied, so planning, preview
 * and placement all go through the same rules. Each Target keeps the block states seen when it was
 * planned, and lockedContext rejects it once either of them has changed.
 */
package fr.ixrerix.sanctuary.building;

import fr.ixrerix.sanctuary.mixin.BuildingBlockItemAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.PlaceOnWaterBlockItem;
import net.minecraft.world.item.ScaffoldingBlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class BuildSelection {
    private BuildSelection() {
    }

    /**
     * Only a non-empty block item in the main hand qualifies, minus the excluded item and block
     * kinds listed here.
     */
    public static boolean usable(Player player) {
        if (player == null || player.getMainHandItem().isEmpty()
                || !(player.getMainHandItem().getItem() instanceof BlockItem item)) {
            return false;
        }
        Block block = item.getBlock();
        return !(item instanceof DoubleHighBlockItem
                || item instanceof ScaffoldingBlockItem
                || item instanceof PlaceOnWaterBlockItem
                || block instanceof DoorBlock
                || block instanceof BedBlock
                || block instanceof DoublePlantBlock);
    }

    /**
     * A position must be inside the build height, in a loaded chunk and inside the world border.
     */
    public static boolean loaded(Level level, BlockPos pos) {
        return level.isInWorldBounds(pos)
                && level.isLoaded(pos)
                && level.getWorldBorder().isWithinBounds(pos);
    }

    /**
     * Adds the level's interaction rules and the restrictions of the player's game mode to the
     * loaded check.
     */
    public static boolean permitted(ServerPlayer player, BlockPos pos) {
        return loaded(player.level(), pos)
                && player.level().mayInteract(player, pos)
                && !player.blockActionRestricted(
                        player.level(), pos, player.gameMode.getGameModeForPlayer());
    }

    /**
     * Returns the player's current block hit only when that ray, cast to the build range without
     * stopping on fluids, lands on origin itself. Every failed check yields null.
     */
    public static BlockHitResult aimed(ServerPlayer player, BlockPos origin) {
        if (!player.isAlive() || player.isSpectator()
                || !usable(player)
                || !permitted(player, origin)
                || !BuildReach.within(player, origin, 0)) {
            return null;
        }
        HitResult hit = player.pick(BuildReach.range(player), 1.0F, false);
        return hit instanceof BlockHitResult block
                && hit.getType() != HitResult.Type.MISS
                && block.getBlockPos().equals(origin)
                ? block
                : null;
    }

    /**
     * Returns null for an unusable item, a rank outside 1 to MAX_RANK, a miss, an unloaded block,
     * or a hit beyond the build range.
     */
    public static Plan plan(Player player, BlockHitResult hit, int rank) {
        if (!usable(player)
                || rank < 1
                || rank > BuildingLimits.MAX_RANK
                || hit.getType() == HitResult.Type.MISS
                || !loaded(player.level(), hit.getBlockPos())
                || player.getEyePosition().distanceToSqr(hit.getLocation())
                > Math.pow(BuildReach.range(player), 2)) {
            return null;
        }
        BlockPlaceContext base = new BlockPlaceContext(
                player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit);
        // The clicked position is where the block would go: the hit block when it can be replaced,
        // otherwise its neighbour on the clicked face.
        BlockPos anchor = base.getClickedPos();
        PlacementOrientation.View view = PlacementOrientation.View.capture(player);
        List<Target> targets = new ArrayList<>();
        for (BlockPos pos : BuildPlane.positions(
                anchor, hit.getDirection(), player.getDirection(), rank)) {
            // Each target's hit is moved by the same offset as its position. Clicking the top of a
            // block at y 64 puts the anchor at y 65, and the position one block east gets delta
            // (1,0,0) and support at y 64 one block east.
            BlockPos delta = pos.subtract(anchor);
            BlockHitResult translated = new BlockHitResult(
                    hit.getLocation().add(delta.getX(), delta.getY(), delta.getZ()),
                    hit.getDirection(),
                    hit.getBlockPos().offset(delta),
                    hit.isInside());
            if (!loaded(player.level(), pos)
                    || !loaded(player.level(), translated.getBlockPos())) {
                continue;
            }
            Target target = new Target(
                    pos, translated,
                    player.level().getBlockState(pos),
                    player.level().getBlockState(translated.getBlockPos()),
                    view);
            // Positions that fail the full check now are dropped rather than kept for later.
            if (context(player, target) != null) {
                targets.add(target);
            }
        }
        return new Plan(hit, anchor.immutable(), player.getDirection(), List.copyOf(targets));
    }

    public static BlockPlaceContext context(Player player, Target target) {
        return PlacementOrientation.with(
                player, target.hit(), target.view(), () -> lockedContext(player, target));
    }

    /**
     * Runs with the target's view already applied by context, and returns null as soon as any
     * check fails.
     */
    private static BlockPlaceContext lockedContext(Player player, Target target) {
        if (!usable(player)) {
            return null;
        }

        Level level = player.level();
        BlockPos pos = target.pos();
        BlockPos support = target.hit().getBlockPos();
        if (!loaded(level, pos) || !loaded(level, support)) {
            return null;
        }

        // Every in-bounds neighbour must be loaded too; neighbours above or below the world's
        // height limits are skipped, not rejected.
        for (Direction side : Direction.values()) {
            BlockPos neighbour = pos.relative(side);
            if (level.isInWorldBounds(neighbour)
                    && !loaded(level, neighbour)) {
                return null;
            }
        }

        // States are compared by identity with those captured at planning, so any change at the
        // position or its support voids the target. An air support, or a block entity at the
        // position, also voids it.
        if (level.getBlockState(pos) != target.before()
                || level.getBlockState(support) != target.support()
                || target.support().isAir()
                || target.before().hasBlockEntity()) {
            return null;
        }
        // These permission checks run only on the server side.
        if (player instanceof ServerPlayer server
                && (!permitted(server, pos)
                || !permitted(server, support)
                || !server.mayUseItemAt(
                        support, target.hit().getDirection(),
                        server.getMainHandItem()))) {
            return null;
        }

        // The cast holds because usable passed just above.
        BlockItem item = (BlockItem) player.getMainHandItem().getItem();
        if (player.getCooldowns().isOnCooldown(player.getMainHandItem())
                || !item.isEnabled(level.enabledFeatures())) {
            return null;
        }
        BlockPlaceContext context = new BlockPlaceContext(
                player, InteractionHand.MAIN_HAND, player.getMainHandItem(), target.hit());
        // If the support itself can be replaced, the context would place into the support instead
        // of pos, and the target is rejected.
        if (!context.getClickedPos().equals(pos) || !context.canPlace()) {
            return null;
        }
        // The item may redirect or refuse the context, and anything that moves away from pos is
        // rejected.
        BlockPlaceContext adjusted = item.updatePlacementContext(context);
        if (adjusted == null || !adjusted.getClickedPos().equals(pos)) {
            return null;
        }
        // A target counts only when the item would produce a state that differs from the one
        // already there.
        BlockState state = ((BuildingBlockItemAccess) item).sanctuary$placementState(adjusted);
        return state != null && state != target.before() ? context : null;
    }

    /**
     * Runs the full check again for each target, so the preview shows only positions that can be
     * placed now, and a null plan shows nothing.
     */
    public static List<BlockPos> preview(Player player, Plan plan) {
        return plan == null
                ? List.of()
                : plan.targets().stream()
                        .filter(t -> context(player, t) != null)
                        .map(Target::pos)
                        .toList();
    }

    public record Target(
            BlockPos pos,
            BlockHitResult hit,
            BlockState before,
            BlockState support,
            PlacementOrientation.View view) {
    }

    public record Plan(
            BlockHitResult hit,
            BlockPos anchor,
            Direction look,
            List<Target> targets) {
    }
}
