/*
 * Adjusts server-side item use on blocks so BuildingManager placements and out-of-reach clicks
 * behave differently from plain use.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.ixrerix.sanctuary.building.BuildingManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
public abstract class BuildingGameModeMixin {

  /**
   * Changes how useItemOn reads the sneak state. BuildingManager placements, and clicks beyond
   * block interaction range, count as secondary use, so the clicked block's own interaction is
   * bypassed.
   */
  @WrapOperation(method = "useItemOn",
      at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;isSecondaryUseActive()Z"))
  private boolean sanctuary$placeOnSupport(ServerPlayer player, Operation<Boolean> original,
      ServerPlayer actor, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
    // The vanilla sneak check is only consulted when neither of the first two conditions holds.
    return BuildingManager.placing(player)
        || !player.isWithinBlockInteractionRange(hit.getBlockPos(), 0.0) || original.call(player);
  }

  /**
   * Runs before any vanilla work in useItemOn.
   */
  @Inject(method = "useItemOn",
      at = @At("HEAD"), cancellable = true)
  private void sanctuary$individualUse(ServerPlayer player, Level level, ItemStack stack,
      InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> info) {
    // A use that BuildingManager is itself performing returns here, so it does not interrupt
    // itself.
    if (BuildingManager.placing(player)) {
      return;
    }
    // Any other use cancels the player's ongoing building action before the normal use continues.
    BuildingManager.interrupt(player);
    // Out-of-range clicks with a non-block item end as PASS. Block items continue, and
    // BlockPlacementReachMixin limits their reach instead.
    if (!(stack.getItem() instanceof BlockItem)
        && !player.isWithinBlockInteractionRange(hit.getBlockPos(), 0.0)) {
      info.setReturnValue(InteractionResult.PASS);
    }
  }

  /**
   * Runs just before ItemStack.useOn, after vanilla's earlier steps, so the placement is checked
   * once more at the last moment.
   */
  @Inject(method = "useItemOn", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;useOn(Lnet/minecraft/world/item/context/UseOnContext;)Lnet/minecraft/world/InteractionResult;"),
      cancellable = true)
  private void sanctuary$revalidate(ServerPlayer player, Level level, ItemStack stack,
      InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> info) {
    // A placement that is no longer valid returns FAIL and skips useOn.
    if (!BuildingManager.placementStillValid(player)) {
      info.setReturnValue(InteractionResult.FAIL);
    }
  }
}
