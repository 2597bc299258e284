/*
 * Works out what one super piston step does: resolve walks breadth-first from the start positions
 * in the step's direction, collecting pushable blocks into moved and, when extending, poppable
 * blocks into popped. Positions in structure are skipped, so the piston's own cells are never
 * pushed. It returns null when any block blocks the step or lies outside the world, and throws
 * Suspended when it reaches an unloaded or non-ticking position. Slime and honey blocks also pull
 * in their pushable neighbours, except slime next to honey. available is the non-throwing check
 * the controller uses on its pending positions.
 */
package fr.ixrerix.sanctuary.multiblock;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * The blocks one super piston step moves and the blocks it pops.
 */
public record SuperPistonPlan(Map<BlockPos, BlockState> moved, Set<BlockPos> popped) {
	/**
	 * Cap on moved blocks, checked before each insert, so the 109th pushable block makes resolve
	 * return null.
	 */
	public static final int LIMIT = 108;

	/** Thrown when a needed position is not loaded or not ticking. */
	public static final class Suspended extends RuntimeException {
		/**
		 * Built with no message or cause and without a stack trace, so throwing it costs little.
		 */
		private Suspended() { super(null, null, false, false); }
	}

	public static SuperPistonPlan resolve(
			ServerLevel level, List<BlockPos> starts, Direction facing, boolean extend,
			Set<BlockPos> structure) {
		// Retraction searches backward; for example, facing NORTH with extend false pushes SOUTH.
		Direction direction = extend ? facing : facing.getOpposite();
		LinkedHashMap<BlockPos, BlockState> moved = new LinkedHashMap<>();
		LinkedHashSet<BlockPos> popped = new LinkedHashSet<>();
		ArrayDeque<BlockPos> queue = new ArrayDeque<>(starts);
		while (!queue.isEmpty()) {
			BlockPos position = queue.removeFirst();
			// Positions in structure, or already moved or popped, are never visited twice, which
			// keeps the search finite.
			if (structure.contains(position) || moved.containsKey(position) || popped.contains(position))
				continue;
			if (!inspectable(level, position)) return null;
			BlockState state = level.getBlockState(position);
			if (state.isAir()) continue;
			// A block that cannot be pushed is popped only on extension, and only if its reaction
			// is POPPED and it passes the destroy-allowed check; anything else fails the step.
			if (!PistonBaseBlock.isPushable(state, level, position, direction, false, facing)) {
				if (!extend || state.getPistonPushReaction() != PushReaction.POPPED
						|| !PistonBaseBlock.isPushable(state, level, position, direction, true, facing))
					return null;
				popped.add(position);
				continue;
			}
			if (moved.size() >= LIMIT) return null;
			moved.put(position, state);
			BlockPos front = position.relative(direction);
			// The front is checked here so that a block pushed out of the world fails the step at
			// once.
			if (!inspectable(level, front)) return null;
			queue.add(front);
			if (sticky(state)) for (Direction side : Direction.values()) {
				// The front is already queued, so it is skipped here.
				if (side == direction) continue;
				BlockPos neighbor = position.relative(side);
				if (structure.contains(neighbor)) continue;
				if (!inspectable(level, neighbor)) return null;
				BlockState other = level.getBlockState(neighbor);
				if (!other.isAir() && adhere(state, other)
						&& PistonBaseBlock.isPushable(other, level, neighbor, direction, false, side))
					queue.add(neighbor);
			}
		}
		return new SuperPistonPlan(Map.copyOf(moved), Set.copyOf(popped));
	}

	/**
	 * Whether a position is inside the world height and border, loaded and ticking.
	 */
	public static boolean available(ServerLevel level, BlockPos position) {
		// Unlike inspectable, this returns false instead of throwing, so the controller simply
		// waits.
		return position.getY() >= level.getMinY() && position.getY() <= level.getMaxY()
				&& level.getWorldBorder().isWithinBounds(position)
				&& level.hasChunkAt(position) && level.shouldTickBlocksAt(position);
	}

	/** False outside the world; throws {@link Suspended} when the position is not loaded or not ticking. */
	private static boolean inspectable(ServerLevel level, BlockPos position) {
		if (!level.isInsideBuildHeight(position) || !level.getWorldBorder().isWithinBounds(position))
			return false;
		if (!level.hasChunkAt(position) || !level.shouldTickBlocksAt(position))
			throw new Suspended();
		return true;
	}

	private static boolean sticky(BlockState state) {
		return state.is(Blocks.SLIME_BLOCK) || state.is(Blocks.HONEY_BLOCK);
	}

	private static boolean adhere(BlockState first, BlockState second) {
		return !(first.is(Blocks.SLIME_BLOCK) && second.is(Blocks.HONEY_BLOCK))
				&& !(first.is(Blocks.HONEY_BLOCK) && second.is(Blocks.SLIME_BLOCK));
	}
}
