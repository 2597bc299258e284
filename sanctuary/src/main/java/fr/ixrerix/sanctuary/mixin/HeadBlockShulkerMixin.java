/*
 * Stops a shulker box's lid from pushing entities while that box's block entity is the one the
 * current HeadBlockService session holds. In every other case, vanilla entity movement runs.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.HeadBlockService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShulkerBoxBlockEntity.class)
public abstract class HeadBlockShulkerMixin {
    @Inject(method = "moveCollidedEntities", at = @At("HEAD"), cancellable = true)
    private void sanctuary$cosmeticLid(Level level, BlockPos pos, BlockState state, CallbackInfo ci) {
        HeadBlockService.Session s = HeadBlockService.current();
        if (s != null && s.entity == (Object) this) ci.cancel();
    }
}
