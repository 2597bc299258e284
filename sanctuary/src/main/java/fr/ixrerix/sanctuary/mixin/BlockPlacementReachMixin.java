/*
 * Stops block placement when the click point is farther from the player's eyes than BuildReach
 * allows.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.building.BuildReach;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
public abstract class BlockPlacementReachMixin {

  @Inject(method = "place", at = @At("HEAD"), cancellable = true)
  private void sanctuary$placementReach(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> info) {
    Player player = context.getPlayer();
    // Placements with no player, or by a player BuildReach counts as grouped, keep vanilla
    // behaviour.
    if (player == null || BuildReach.grouped(player)) {
      return;
    }
    double range = BuildReach.range(player);
    // Squared distances are compared to avoid a square root. With a range of 5, a click 6 blocks
    // away gives 36 > 25, so place returns FAIL.
    if (player.getEyePosition().distanceToSqr(context.getClickLocation()) > range * range) {
      info.setReturnValue(InteractionResult.FAIL);
    }
  }
}
