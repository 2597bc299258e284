/*
 * Wraps each furnace server tick so companion production can act around it. furnaceBefore runs
 * first and returns a cycle, then the current cooking progress is recorded and vanilla ticks.
 * furnaceAfter then receives that cycle and the earlier progress.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.ixrerix.sanctuary.companion.CompanionProduction;
import fr.ixrerix.sanctuary.multiblock.MultiblockCooking;
import fr.ixrerix.sanctuary.multiblock.MultiblockData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(AbstractFurnaceBlockEntity.class)
public abstract class CompanionFurnaceMixin
{
	@WrapMethod(method = "serverTick")
	private static void sanctuary$heat(final ServerLevel level, final BlockPos pos, final BlockState state, final AbstractFurnaceBlockEntity furnace, final Operation<Void> original)
	{
		// A furnace at a position where MultiblockData has an entry skips the whole tick, vanilla
		// included. The exception is when MultiblockCooking.nativeTick() is true.
		if (!MultiblockCooking.nativeTick() && MultiblockData.get(level).at(pos) != null)
			return;

		final CompanionProduction.Cycle cycle = CompanionProduction.furnaceBefore(level, pos, furnace);
		final int before = ((CompanionFurnaceAccess)furnace).sanctuary$cooking();
		original.call(level, pos, state, furnace);
		CompanionProduction.furnaceAfter(level, pos, furnace, cycle, before);
	}
}
