package fr.ixrerix.sanctuary.multiblock;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * Super pistons: a 3×3 face of pistons of one kind and facing, assembled with the golden wrench.
 * The center cell's controller pushes the whole 3×3 head out one block per stroke, up to 3.
 * <p>
 * Cell PART p sits at (p % 3 - 1, p / 3 - 1) on the face's two axes from the center, e.g. part 0
 * is one step back on both; a Part's DEPTH is its distance out from the base along the facing.
 */
public final class SuperPistons {
	/**
	 * Base blocks carry the sticky kind in the block itself; rods and heads carry it in the STICKY
	 * property.
	 */
	public static final Block SUPER_PISTON = block("super_piston", new SuperPistonBlocks.Base(false, base("super_piston")));
	public static final Block STICKY_SUPER_PISTON = block("sticky_super_piston",
			new SuperPistonBlocks.Base(true, base("sticky_super_piston")));
	public static final Block ROD = block("super_piston_rod", new SuperPistonBlocks.Part(true, part("super_piston_rod")));
	public static final Block HEAD = block("super_piston_head", new SuperPistonBlocks.Part(false, part("super_piston_head")));
	/**
	 * Only the two base blocks can hold a controller.
	 */
	public static final BlockEntityType<SuperPistonController> CONTROLLER = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE, SanctuaryMod.id("super_piston"),
			new BlockEntityType<>(SuperPistonController::new, Set.of(SUPER_PISTON, STICKY_SUPER_PISTON)));

	/** Set while this class rewrites cells itself, so their removal hooks do not dismantle. */
	private static boolean editing;

	private SuperPistons() {}

	/** Loading the class registers the blocks and the controller type above. */
	public static void register() {
	}

	private static Block block(String path, Block block) {
		return Registry.register(BuiltInRegistries.BLOCK, SanctuaryMod.id(path), block);
	}

	private static BlockBehaviour.Properties base(String path) {
		// Drops and pick items come from the block classes, which hand back plain pistons.
		return BlockBehaviour.Properties.ofFullCopy(Blocks.PISTON).noLootTable().pushReaction(PushReaction.BLOCK)
				.setId(ResourceKey.create(Registries.BLOCK, SanctuaryMod.id(path)));
	}

	private static BlockBehaviour.Properties part(String path) {
		return BlockBehaviour.Properties.ofFullCopy(Blocks.PISTON_HEAD).noLootTable().pushReaction(PushReaction.BLOCK)
				.setId(ResourceKey.create(Registries.BLOCK, SanctuaryMod.id(path)));
	}

	public static boolean editing() {
		return editing;
	}

	/** The two axes of the face across the facing: east/south, east/up or south/up. */
	private static Direction[] axes(Direction facing) {
		return switch (facing.getAxis()) {
			case Y -> new Direction[] {Direction.EAST, Direction.SOUTH};
			case Z -> new Direction[] {Direction.EAST, Direction.UP};
			case X -> new Direction[] {Direction.SOUTH, Direction.UP};
		};
	}

	/** The cell of the given part at the given depth (0 is the base). */
	public static BlockPos cell(BlockPos center, Direction facing, int part, int depth) {
		Direction[] axes = axes(facing);
		// For example, part 5 gives offsets 1 and 0: one step along the first axis and centered on
		// the second.
		return center.relative(axes[0], part % 3 - 1).relative(axes[1], part / 3 - 1).relative(facing, depth);
	}

	/** The center base of the structure a cell belongs to. */
	public static BlockPos center(BlockPos pos, BlockState state) {
		Direction facing = state.getValue(PistonBaseBlock.FACING);
		int part = state.getValue(SuperPistonBlocks.PART);
		// Base cells have no DEPTH property and always sit at depth 0.
		int depth = state.getBlock() instanceof SuperPistonBlocks.Part ? state.getValue(SuperPistonBlocks.DEPTH) : 0;
		Direction[] axes = axes(facing);
		// Inverse of cell; e.g. part 8 at depth 2 steps -1 on both axes and 2 back against the
		// facing.
		return pos.relative(axes[0], 1 - part % 3).relative(axes[1], 1 - part / 3).relative(facing, -depth);
	}

	/** The head cell in front of a base cell, at the given depth. */
	public static BlockState headForBase(BlockState base, int depth) {
		return HEAD.defaultBlockState()
				.setValue(PistonBaseBlock.FACING, base.getValue(PistonBaseBlock.FACING))
				.setValue(SuperPistonBlocks.PART, base.getValue(SuperPistonBlocks.PART))
				.setValue(SuperPistonBlocks.DEPTH, depth)
				.setValue(SuperPistonBlocks.STICKY, ((SuperPistonBlocks.Base) base.getBlock()).sticky);
	}

	/**
	 * The wrench on a piston assembles the one 3×3 face it belongs to; crouching with the wrench on
	 * a super piston takes it apart. False when the wrench has nothing to do here.
	 */
	public static boolean wrench(ServerPlayer player, BlockPos pos, Direction face) {
		ServerLevel level = player.level();
		BlockState state = level.getBlockState(pos);
		if (state.getBlock() instanceof SuperPistonBlocks.Base || state.getBlock() instanceof SuperPistonBlocks.Part) {
			// Without crouching, clicking an assembled super piston only reports it as assembled.
			if (!player.isShiftKeyDown()) {
				player.sendSystemMessage(Multiblocks.text("assembled"), true);
				return true;
			}
			BlockPos center = center(pos, state);
			Direction facing = state.getValue(PistonBaseBlock.FACING);
			if (!allowed(player, center, facing)) {
				player.sendSystemMessage(Multiblocks.text("unavailable"), true);
				return true;
			}
			// The kind comes from the block for a base cell and from the STICKY property for a rod
			// or head.
			dismantle(level, center, facing, state.getBlock() instanceof SuperPistonBlocks.Base base ? base.sticky
					: state.getValue(SuperPistonBlocks.STICKY));
			player.sendSystemMessage(Multiblocks.text("separated"), true);
			return true;
		}
		// Only a retracted plain or sticky piston, clicked without crouching, can start an
		// assembly.
		if (!state.is(Blocks.PISTON) && !state.is(Blocks.STICKY_PISTON) || player.isShiftKeyDown()
				|| state.getValue(PistonBaseBlock.EXTENDED)) return false;
		Direction facing = state.getValue(PistonBaseBlock.FACING);
		Direction[] axes = axes(facing);
		List<BlockPos> candidates = new ArrayList<>();
		// Any of the nine cells may be the one clicked, so each possible center is tried.
		for (int v = -1; v <= 1; v++) for (int u = -1; u <= 1; u++) {
			BlockPos center = pos.relative(axes[0], u).relative(axes[1], v);
			if (face(level, center, facing, state.getBlock())) candidates.add(center);
		}
		if (candidates.isEmpty()) return false;
		// When more than one center fits, nothing is assembled and the player is told it is
		// ambiguous.
		if (candidates.size() != 1) {
			player.sendSystemMessage(Multiblocks.text("ambiguous"), true);
			return true;
		}
		BlockPos center = candidates.getFirst();
		if (!allowed(player, center, facing)) {
			player.sendSystemMessage(Multiblocks.text("unavailable"), true);
			return true;
		}
		// The clicked block picks the kind; face already required all nine cells to be that same
		// block.
		Block base = state.is(Blocks.STICKY_PISTON) ? STICKY_SUPER_PISTON : SUPER_PISTON;
		// Set while the pistons are replaced, so the removal hooks of the cells being rewritten do
		// not dismantle.
		editing = true;
		try {
			// The center is written last, so its controller starts with the whole face in place.
			for (int part : new int[] {0, 1, 2, 3, 5, 6, 7, 8, 4}) {
				level.setBlockAndUpdate(cell(center, facing, part, 0), base.defaultBlockState()
						.setValue(PistonBaseBlock.FACING, facing).setValue(SuperPistonBlocks.PART, part));
			}
		} finally {
			editing = false;
		}
		player.sendSystemMessage(Multiblocks.text("assembled"), true);
		return true;
	}

	/** Nine loaded, retracted pistons of the given block, all with the given facing. */
	private static boolean face(ServerLevel level, BlockPos center, Direction facing, Block block) {
		for (int part = 0; part < 9; part++) {
			BlockPos pos = cell(center, facing, part, 0);
			// An unloaded cell rules the candidate out.
			if (!level.hasChunkAt(pos)) return false;
			BlockState state = level.getBlockState(pos);
			if (!state.is(block) || state.getValue(PistonBaseBlock.FACING) != facing || state.getValue(PistonBaseBlock.EXTENDED))
				return false;
		}
		return true;
	}

	/** Every base cell must pass the protection checks, not just the clicked one. */
	private static boolean allowed(ServerPlayer player, BlockPos center, Direction facing) {
		for (int part = 0; part < 9; part++) {
			BlockPos pos = cell(center, facing, part, 0);
			// Each cell must allow both world interaction and use of the wrench.
			if (!player.level().mayInteract(player, pos)
					|| !player.mayUseItemAt(pos, facing, new ItemStack(Multiblocks.WRENCH))) return false;
		}
		return true;
	}

	/** A cell whose center base is gone or of another structure takes its remains apart. */
	public static void validatePart(ServerLevel level, BlockPos pos, BlockState state) {
		// Cells being rewritten by this class pass through states that are not judged.
		if (editing) return;
		BlockPos center = center(pos, state);
		// An unloaded center cannot be judged; the next check tries again.
		if (!level.hasChunkAt(center)) return;
		Direction facing = state.getValue(PistonBaseBlock.FACING);
		boolean sticky = state.getBlock() instanceof SuperPistonBlocks.Base base ? base.sticky
				: state.getValue(SuperPistonBlocks.STICKY);
		BlockState core = level.getBlockState(center);
		// The center must be a part 4 base of the same kind and facing; anything else dismantles.
		if (core.getBlock() instanceof SuperPistonBlocks.Base base && base.sticky == sticky
				&& core.getValue(SuperPistonBlocks.PART) == 4 && core.getValue(PistonBaseBlock.FACING) == facing) return;
		dismantle(level, center, facing, sticky);
	}

	/**
	 * Removes the rods and heads and turns the base cells back into plain pistons. Only cells that
	 * still match this structure's place, facing and kind are touched.
	 */
	public static void dismantle(ServerLevel level, BlockPos center, Direction facing, boolean sticky) {
		// Returns at once when called again from removal hooks of the edits below.
		if (editing) return;
		editing = true;
		try {
			for (int part = 0; part < 9; part++) {
				// Depths 1 to 3 cover every cell a rod or head can reach with the 3-block stroke.
				for (int depth = 1; depth <= 3; depth++) {
					BlockPos pos = cell(center, facing, part, depth);
					// Unloaded cells are skipped, so a partly loaded structure is only partly
					// taken apart.
					if (!level.hasChunkAt(pos)) continue;
					BlockState state = level.getBlockState(pos);
					if (state.getBlock() instanceof SuperPistonBlocks.Part && state.getValue(PistonBaseBlock.FACING) == facing
							&& state.getValue(SuperPistonBlocks.PART) == part && state.getValue(SuperPistonBlocks.DEPTH) == depth
							&& state.getValue(SuperPistonBlocks.STICKY) == sticky)
						level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
				}
				BlockPos pos = cell(center, facing, part, 0);
				if (!level.hasChunkAt(pos)) continue;
				BlockState state = level.getBlockState(pos);
				if (state.getBlock() instanceof SuperPistonBlocks.Base base && base.sticky == sticky
						&& state.getValue(PistonBaseBlock.FACING) == facing && state.getValue(SuperPistonBlocks.PART) == part)
					level.setBlockAndUpdate(pos, (sticky ? Blocks.STICKY_PISTON : Blocks.PISTON).defaultBlockState()
							.setValue(PistonBaseBlock.FACING, facing));
			}
		} finally {
			editing = false;
		}
	}

	/** 1 when all nine base cells are in place and ticking, 0 while one is not loaded, -1 when one is wrong. */
	public static int status(ServerLevel level, BlockPos center, Direction facing, boolean sticky) {
		// Keeps scanning after an unloaded cell, so a wrong cell later still gives -1.
		int result = 1;
		for (int part = 0; part < 9; part++) {
			BlockPos pos = cell(center, facing, part, 0);
			if (!SuperPistonPlan.available(level, pos)) {
				result = 0;
				continue;
			}
			BlockState state = level.getBlockState(pos);
			if (!(state.getBlock() instanceof SuperPistonBlocks.Base base) || base.sticky != sticky
					|| state.getValue(PistonBaseBlock.FACING) != facing || state.getValue(SuperPistonBlocks.PART) != part)
				return -1;
		}
		return result;
	}

	/** Any base cell receiving a signal from a side other than its front powers the piston. */
	public static boolean powered(ServerLevel level, BlockPos center, Direction facing) {
		for (int part = 0; part < 9; part++) {
			BlockPos pos = cell(center, facing, part, 0);
			for (Direction side : Direction.values()) {
				// Every neighbor counts except the one in front of the cell.
				if (side != facing && level.hasSignal(pos.relative(side), side)) return true;
			}
		}
		return false;
	}

	/**
	 * Moves the head one block out (extend) or back. Extending pushes what stands in front and
	 * fails when it cannot; a sticky piston pulls back what it can. False when blocked or waiting
	 * for unloaded ground.
	 */
	public static boolean step(ServerLevel level, BlockPos center, BlockState state, SuperPistonController controller,
			boolean extend) {
		Direction facing = state.getValue(PistonBaseBlock.FACING);
		boolean sticky = ((SuperPistonBlocks.Base) state.getBlock()).sticky;
		// Stroke is the head's current depth, 0 when retracted; next is one more when extending,
		// one less when retracting.
		int stroke = controller.stroke;
		int next = extend ? stroke + 1 : stroke - 1;
		// The piston's own cells are never pushed or pulled.
		Set<BlockPos> structure = new HashSet<>();
		List<BlockPos> front = new ArrayList<>(9);
		for (int part = 0; part < 9; part++) {
			// Structure holds the base and every depth up to the head; front is the row just past
			// the head.
			for (int depth = 0; depth <= stroke; depth++) structure.add(cell(center, facing, part, depth));
			front.add(cell(center, facing, part, stroke + 1));
		}
		SuperPistonPlan plan;
		try {
			// A non-sticky retraction builds no plan, so it pulls nothing.
			plan = extend || sticky ? SuperPistonPlan.resolve(level, front, facing, extend, structure) : null;
		} catch (SuperPistonPlan.Suspended waiting) {
			return false;
		}
		if (plan == null) {
			// A blocked or suspended extension changes nothing and leaves the stroke as it was.
			if (extend) return false;
			// A retraction that cannot pull still retracts, like a vanilla sticky piston.
			plan = new SuperPistonPlan(Map.of(), Set.of());
		}
		List<BlockPos> pending = new ArrayList<>();
		editing = true;
		try {
			// On retraction the head moves first, clearing the cells the pulled blocks move into.
			if (!extend) moveHead(level, center, facing, state, stroke, next, pending);
			// Popped blocks are destroyed with drops before anything moves.
			for (BlockPos pos : plan.popped()) level.destroyBlock(pos, true);
			Direction direction = extend ? facing : facing.getOpposite();
			// All sources are cleared before any target is written, so a block moving into a cell
			// another block just left is not erased afterward.
			for (BlockPos pos : plan.moved().keySet())
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
			for (var moved : plan.moved().entrySet()) {
				BlockPos target = moved.getKey().relative(direction);
				// As in vanilla, a moving block keeps the piston's facing; extend gives its way.
				BlockState moving = Blocks.MOVING_PISTON.defaultBlockState().setValue(MovingPistonBlock.FACING, facing);
				level.setBlock(target, moving, Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
				// False marks a pushed block, as opposed to the piston's own source block in
				// sourceMoving.
				level.setBlockEntity(MovingPistonBlock.newMovingBlockEntity(target, moving, moved.getValue(), facing, extend, false));
				pending.add(target);
			}
			// On extension the head moves last, into cells the pushed blocks have just left.
			if (extend) moveHead(level, center, facing, state, stroke, next, pending);
		} finally {
			editing = false;
		}
		controller.stroke = next;
		// Every moving-block position written by this step is handed to the controller.
		controller.pending = List.copyOf(pending);
		controller.setChanged();
		return true;
	}

	/** Rewrites the head from depth stroke to depth next, with the rod on the center behind it. */
	private static void moveHead(ServerLevel level, BlockPos center, Direction facing, BlockState core, int stroke, int next,
			List<BlockPos> pending) {
		for (int part = 0; part < 9; part++) {
			BlockState base = core.setValue(SuperPistonBlocks.PART, part);
			// At stroke 0 no head is out, so there is nothing to clear.
			if (stroke > 0) {
				// The old head becomes rod on the center when extending and air everywhere else.
				BlockState left = next > stroke && part == 4
						? ROD.defaultBlockState().setValue(PistonBaseBlock.FACING, facing).setValue(SuperPistonBlocks.PART, 4)
								.setValue(SuperPistonBlocks.DEPTH, stroke)
								.setValue(SuperPistonBlocks.STICKY, ((SuperPistonBlocks.Base) core.getBlock()).sticky)
						: Blocks.AIR.defaultBlockState();
				level.setBlockAndUpdate(cell(center, facing, part, stroke), left);
			}
			BlockPos basePos = cell(center, facing, part, 0);
			// Like a vanilla piston, the head slides as a source moving block; on the last
			// retraction the base itself moves and takes the head in.
			if (next > 0) {
				// Next greater than stroke marks the head as extending.
				sourceMoving(level, cell(center, facing, part, next), headForBase(base, next), facing, next > stroke);
				pending.add(cell(center, facing, part, next));
				// The base shows its extended body while any head is out.
				level.setBlockAndUpdate(basePos, level.getBlockState(basePos).setValue(PistonBaseBlock.EXTENDED, true));
			} else sourceMoving(level, basePos, base.setValue(PistonBaseBlock.EXTENDED, false), facing, false);
		}
	}

	private static void sourceMoving(ServerLevel level, BlockPos pos, BlockState moved, Direction facing, boolean extend) {
		BlockState moving = Blocks.MOVING_PISTON.defaultBlockState().setValue(MovingPistonBlock.FACING, facing);
		level.setBlock(pos, moving, Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
		// True marks the piston's own source block, unlike the pushed blocks in step.
		level.setBlockEntity(MovingPistonBlock.newMovingBlockEntity(pos, moving, moved, facing, extend, true));
	}
}
