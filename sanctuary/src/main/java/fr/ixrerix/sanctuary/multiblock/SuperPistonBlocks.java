package fr.ixrerix.sanctuary.multiblock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The two blocks forming a super piston.
 * <p>
 * {@link Base} is a piston base cell of the 3×3 face; only the center cell ({@code PART == 4})
 * carries the controller block entity. {@link Part} is a rod or head cell of the structure.
 */
public final class SuperPistonBlocks {

	/** Cell index in the 3×3 face; 4 is the center. */
	public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);

	/** Depth of a part, from 1 to 3. */
	public static final IntegerProperty DEPTH = IntegerProperty.create("depth", 1, 3);

	/** Whether this part belongs to a sticky super piston. */
	public static final BooleanProperty STICKY = BooleanProperty.create("sticky");

	public static final class Base extends PistonBaseBlock implements EntityBlock {
		public final boolean sticky;

		Base(boolean sticky, Properties properties) {
			// The vanilla piston constructor sets its own default state; PART is added on top so a
			// freshly placed base is a center cell.
			super(sticky, properties);
			this.sticky = sticky;
			this.registerDefaultState(this.defaultBlockState().setValue(PART, 4));
		}

		@Override
		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			super.createBlockStateDefinition(builder); // FACING + EXTENDED
			builder.add(PART);
		}

		@Override
		public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
			// Only the center cell carries the controller
			return state.getValue(PART) == 4 ? new SuperPistonController(pos, state) : null;
		}

		@Override @SuppressWarnings("unchecked")
		public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
				BlockEntityType<T> type) {
			// Only the server runs the controller; the unchecked cast holds because the ticker is
			// returned only when the type is CONTROLLER.
			return !level.isClientSide() && type == SuperPistons.CONTROLLER
					? (BlockEntityTicker<T>) (BlockEntityTicker<SuperPistonController>)
							(l, p, s, be) -> SuperPistonController.tick((ServerLevel) l, p, s, be)
					: null;
		}

		/** Starts the periodic structure check. */
		@Override
		protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
			if (!level.isClientSide()) {
				// Every cell re-checks itself every 10 ticks; tick reschedules only while the cell
				// is still this block.
				level.scheduleTick(pos, this, 10);
			}
		}

		/** Redstone is read by the controller, not on neighbor updates. */
		@Override
		protected void neighborChanged(BlockState s, Level l, BlockPos p, Block b, Orientation o, boolean m) { }

		/** Block events are ignored; the controller drives all movement. */
		@Override
		protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
			// Returning false keeps vanilla piston block events from moving a single cell on its
			// own.
			return false;
		}

		@Override
		protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
			SuperPistons.validatePart(level, pos, state);
			// validatePart may remove this cell, so the loop is only kept alive if the block is
			// still here afterwards.
			if (level.getBlockState(pos).is(this)) level.scheduleTick(pos, this, 10);
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			return baseShape(state);
		}

		/** Drops the piston this cell was made from. */
		@Override
		protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
			return List.of(new ItemStack(sticky ? Items.STICKY_PISTON : Items.PISTON));
		}

		@Override
		protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
			return sourceItem(state);
		}

		/** Removing any cell takes the whole structure apart unless an edit is in progress. */
		@Override
		protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
			// During an edit the structure is rebuilt in place, so removals must not cascade into
			// a full dismantle.
			if (!SuperPistons.editing())
				SuperPistons.dismantle(level, SuperPistons.center(pos, state), state.getValue(FACING), sticky);
		}
	}

	/** Shape of a base cell: a full block when retracted, otherwise the body, plus the shaft on the center cell. */
	public static VoxelShape baseShape(BlockState state) {
		// A retracted base is a full cube whatever its facing or cell.
		if (!state.getValue(PistonBaseBlock.EXTENDED)) return Shapes.block();
		Direction facing = state.getValue(PistonBaseBlock.FACING);
		// The body drops the 4-pixel slab on the facing side, where the head sits when retracted;
		// for NORTH that is z 0..4.
		VoxelShape body = switch (facing) {
			case NORTH -> Block.box(0, 0, 4, 16, 16, 16);
			case SOUTH -> Block.box(0, 0, 0, 16, 16, 12);
			case WEST  -> Block.box(4, 0, 0, 16, 16, 16);
			case EAST  -> Block.box(0, 0, 0, 12, 16, 16);
			case DOWN  -> Block.box(0, 4, 0, 16, 16, 16);
			case UP    -> Block.box(0, 0, 0, 16, 12, 16);
		};
		// Only the center cell carries the rod, so the outer eight cells are body only.
		if (state.getValue(PART) != 4) return body;
		// The shaft is 12×12 pixels centered on the facing axis and runs the full block length.
		VoxelShape shaft = switch (facing.getAxis()) {
			case X -> Block.box(0, 2, 2, 16, 14, 14);
			case Y -> Block.box(2, 0, 2, 14, 16, 14);
			case Z -> Block.box(2, 2, 0, 14, 14, 16);
		};
		return Shapes.or(body, shaft);
	}

	public static final class Part extends Block {
		public final boolean rod;

		Part(boolean rod, Properties properties) {
			super(properties);
			this.rod = rod;
			// FACING, PART, DEPTH and STICKY must all have defaults so placement without explicit
			// values yields a valid state.
			this.registerDefaultState(this.defaultBlockState()
					.setValue(PistonBaseBlock.FACING, Direction.NORTH).setValue(PART, 4)
					.setValue(DEPTH, 1).setValue(STICKY, false));
		}

		@Override
		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			builder.add(PistonBaseBlock.FACING, PART, DEPTH, STICKY);
		}

		@Override
		protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
			return sourceItem(state);
		}

		@Override
		protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
			if (!level.isClientSide()) level.scheduleTick(pos, this, 10);
		}

		@Override
		protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
			SuperPistons.validatePart(level, pos, state);
			if (level.getBlockState(pos).is(this)) level.scheduleTick(pos, this, 10);
		}

		/** Removing any part takes the whole structure apart unless an edit is in progress. */
		@Override
		protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
			if (!SuperPistons.editing())
				SuperPistons.dismantle(level, SuperPistons.center(pos, state), state.getValue(PistonBaseBlock.FACING),
						state.getValue(STICKY));
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			Direction facing = state.getValue(PistonBaseBlock.FACING);
			VoxelShape shaft = switch (facing.getAxis()) {
				case X -> box(0, 2, 2, 16, 14, 14);
				case Y -> box(2, 0, 2, 14, 16, 14);
				case Z -> box(2, 2, 0, 14, 14, 16);
			};
			// Rod cells collide only with the shaft, so the space around the rod stays open.
			if (rod) return shaft; // rods are only the shaft
			// The plate is the 4-pixel head face on the facing side, the opposite of the body cut
			// in baseShape.
			VoxelShape plate = switch (facing) {
				case NORTH -> box(0, 0, 0, 16, 16, 4);
				case SOUTH -> box(0, 0, 12, 16, 16, 16);
				case WEST  -> box(0, 0, 0, 4, 16, 16);
				case EAST  -> box(12, 0, 0, 16, 16, 16);
				case DOWN  -> box(0, 0, 0, 16, 4, 16);
				case UP    -> box(0, 12, 0, 16, 16, 16);
			};
			// As in the base, only the center head cell includes the shaft; the outer cells are
			// plate only.
			return state.getValue(PART) == 4 ? Shapes.or(shaft, plate) : plate;
		}
	}

	/** The piston item a super piston cell stands for, or empty for other blocks. */
	public static ItemStack sourceItem(BlockState state) {
		// Base stores stickiness on the block, Part in its state, so the two need separate
		// branches.
		if (state.getBlock() instanceof Base base)
			return new ItemStack(base.sticky ? Items.STICKY_PISTON : Items.PISTON);
		if (state.getBlock() instanceof Part)
			return new ItemStack(state.getValue(STICKY) ? Items.STICKY_PISTON : Items.PISTON);
		return ItemStack.EMPTY;
	}

	/** Like {@code sourceItem(BlockState)}, but looks through a moving piston at the block it carries. */
	public static ItemStack sourceItem(LevelReader level, BlockPos pos, BlockState state) {
		// While moving, the position holds MOVING_PISTON; the carried state is read so the pick
		// item still matches the cell.
		if (state.is(Blocks.MOVING_PISTON) && level.getBlockEntity(pos) instanceof PistonMovingBlockEntity moving)
			state = moving.getMovedState();
		return sourceItem(state);
	}

	private SuperPistonBlocks() { }
}
