/*
 * Lets the orientation set by PlacementOrientation override the facing, rotation and sneak state
 * that a use context reports.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.building.PlacementOrientation;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(UseOnContext.class)
abstract class BuildingUseContextMixin {

    /**
     * Each of the three hooks asks PlacementOrientation.current for this context. A null view
     * leaves the vanilla value unchanged.
     */
    @Inject(method = "getHorizontalDirection", at = @At("HEAD"), cancellable = true)
    private void sanctuary$lockedHorizontal(CallbackInfoReturnable<Direction> info) {
        PlacementOrientation.View view = PlacementOrientation.current((UseOnContext) (Object) this);
        if (view != null) {
            info.setReturnValue(view.horizontal());
        }
    }

    /**
     * The locked rotation replaces the rotation worked out from the player's look.
     */
    @Inject(method = "getRotation", at = @At("HEAD"), cancellable = true)
    private void sanctuary$lockedRotation(CallbackInfoReturnable<Float> info) {
        PlacementOrientation.View view = PlacementOrientation.current((UseOnContext) (Object) this);
        if (view != null) {
            info.setReturnValue(view.rotation());
        }
    }

    /**
     * Locking the sneak state keeps placement behaviour tied to the recorded view, not to the
     * player's current input.
     */
    @Inject(method = "isSecondaryUseActive", at = @At("HEAD"), cancellable = true)
    private void sanctuary$lockedSecondary(CallbackInfoReturnable<Boolean> info) {
        PlacementOrientation.View view = PlacementOrientation.current((UseOnContext) (Object) this);
        if (view != null) {
            info.setReturnValue(view.secondary());
        }
    }
}
