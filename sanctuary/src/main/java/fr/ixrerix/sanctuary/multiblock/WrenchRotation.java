package fr.ixrerix.sanctuary.multiblock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** The golden wrench's turn: a block's own rotation by a quarter turn about the vertical axis. */
public final class WrenchRotation {
	private WrenchRotation() {}

	/**
	 * Turns the block clockwise, or counterclockwise when reverse, and returns the message key
	 * suffix: "rotated", or "not_rotatable" when the block looks the same every way round.
	 */
	public static String turn(Level level, BlockPos pos, boolean reverse) {
		BlockState state = level.getBlockState(pos);
		BlockState turned = state.rotate(reverse ? Rotation.COUNTERCLOCKWISE_90 : Rotation.CLOCKWISE_90);
		// Block states are shared instances, so == shows whether rotate produced a different
		// state. A block with nothing to turn gives back the same state.
		if (turned == state) return "not_rotatable";
		// As for the Steve wrench's edits, neighbours are not told to react to the new state.
		level.setBlock(pos, turned, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		return "rotated";
	}
}
