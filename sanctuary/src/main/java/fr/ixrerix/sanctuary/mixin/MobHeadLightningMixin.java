/*
 * Lets MobHeadActions.lightningTarget choose where lightning lands near an area. After the vanilla
 * search returns, its result is passed in with the level and the searched position, and whatever
 * comes back replaces it.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.MobHeadActions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
public abstract class MobHeadLightningMixin {
    @Inject(method = "findLightningTargetAround", at = @At("RETURN"), cancellable = true)
    private void sanctuary$rod(BlockPos area, CallbackInfoReturnable<BlockPos> callback) {
        callback.setReturnValue(MobHeadActions.lightningTarget(
                (ServerLevel) (Object) this, area, callback.getReturnValue()));
    }
}
