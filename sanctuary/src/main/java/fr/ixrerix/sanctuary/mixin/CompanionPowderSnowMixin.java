/*
 * Makes powder snow solid for a player whenever CompanionMotionRules.snow allows it at that
 * position, so the player can stand on top instead of sinking.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionMotionRules;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PowderSnowBlock.class)
public abstract class CompanionPowderSnowMixin
{
	@Inject(method = "getCollisionShape", at = @At("RETURN"), cancellable = true)
	private void sanctuary$winter(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context, final CallbackInfoReturnable<VoxelShape> cir)
	{
		// Placement checks and contexts without a player entity fall through to vanilla. The snow
		// rule is consulted only for entity contexts holding a player.
		if (!context.isPlacement() && context instanceof EntityCollisionContext entity && entity.getEntity() instanceof Player p && CompanionMotionRules.snow(p, pos))
			if (context.isAbove(Shapes.block(), pos, false) && !context.isDescending())
				cir.setReturnValue(Shapes.block());
	}
}
