package fr.ixrerix.sanctuary.multiblock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The controller of a super piston. Lives on the center {@link SuperPistonBlocks.Base} cell,
 * checks the structure every few ticks and moves it one stroke at a time.
 */
public final class SuperPistonController extends BlockEntity {

	/** Current stroke position, 0..3. */
	public int stroke;

	/** Positions whose blocks must finish moving before the next step. */
	public List<BlockPos> pending = List.of();

	/** Ticks left until the next check. */
	private int delay;

	/** True when the saved data cannot be run by this version. */
	private boolean unsupported;
	private int schema = 1;

	public SuperPistonController(BlockPos pos, BlockState state) {
		super(SuperPistons.CONTROLLER, pos, state);
	}

	public static void tick(ServerLevel level, BlockPos pos, BlockState state, SuperPistonController be) {
		if (be.unsupported) return;
		// Post-decrement: with delay 3 the check runs every fourth tick.
		if (be.delay-- > 0) return;
		be.delay = 3;
		Direction facing = state.getValue(PistonBaseBlock.FACING);
		int status = SuperPistons.status(level, pos, facing, ((SuperPistonBlocks.Base) state.getBlock()).sticky);
		// 0 means nothing to do this round; negative means the structure is broken.
		if (status == 0) return;
		if (status < 0) { // broken structure: take it apart
			SuperPistons.dismantle(level, pos, facing, ((SuperPistonBlocks.Base) state.getBlock()).sticky);
			return;
		}
		// Wait until the blocks of the last step have stopped moving
		for (BlockPos p : be.pending) {
			// A step is done only when every pending position is loaded and ticking and no longer
			// holds a moving block entity.
			if (!SuperPistonPlan.available(level, p) || level.getBlockEntity(p) instanceof PistonMovingBlockEntity)
				return;
		}
		if (!be.pending.isEmpty()) {
			be.pending = List.of();
			be.setChanged();
		}
		// Move one stroke toward the powered or unpowered end
		boolean powered = SuperPistons.powered(level, pos, facing);
		// Stroke runs 0..3, so nothing moves once it already sits at the end the power level asks
		// for.
		if ((powered ? be.stroke == 3 : be.stroke == 0)) return; // already at the end
		if (!SuperPistons.step(level, pos, state, be, powered))
			be.delay = 9; // blocked: wait longer before retrying
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		out.putInt("schema", schema);
		out.putInt("stroke", stroke);
		out.store("pending", BlockPos.CODEC.listOf(), pending);
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		schema = in.getIntOr("schema", 1);
		// Any schema other than 1 disables the controller so it never runs data it cannot read.
		unsupported = schema != 1;
		// Stroke is clamped so corrupted saves stay within the 0..3 range the tick logic assumes.
		stroke = Math.clamp(in.getIntOr("stroke", 0), 0, 3);
		pending = List.copyOf(in.read("pending", BlockPos.CODEC.listOf()).orElse(List.of()));
		// More than 117 pending positions is also treated as unreadable data and stops the
		// controller.
		if (pending.size() > 117) unsupported = true;
	}
}
