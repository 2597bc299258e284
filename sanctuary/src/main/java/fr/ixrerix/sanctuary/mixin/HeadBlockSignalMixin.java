/*
 * Adds head-block redstone to signal queries on any SignalGetter. Weak and direct signals are
 * raised to whatever HeadRedstoneService reports for the position. While a powered
 * HeadBlockService session is current in this getter, its positions read as fully powered.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.HeadBlockService;
import fr.ixrerix.sanctuary.cosmetics.HeadRedstoneService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.SignalGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SignalGetter.class)
public interface HeadBlockSignalMixin {
    @Inject(method = {"getSignal", "getDirectSignal"}, at = @At("RETURN"), cancellable = true)
    private void sanctuary$mobileSource(BlockPos pos, Direction direction, CallbackInfoReturnable<Integer> ci) {
        // Takes the larger value, so this can raise but never lower vanilla: vanilla 3 and service
        // 7 give 7, while vanilla 9 and service 7 give 9.
        ci.setReturnValue(Math.max(ci.getReturnValue(), HeadRedstoneService.signal((SignalGetter) this, pos)));
    }

    @Inject(method = "hasNeighborSignal", at = @At("HEAD"), cancellable = true)
    private void sanctuary$power(BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
        HeadBlockService.Session s = HeadBlockService.current();
        // The block directly above the session's position also counts as powered here, but not in
        // getBestNeighborSignal below.
        if (s != null && s.level() == this && s.powered() && (s.contains(pos) || s.pos().above().equals(pos))) {
            ci.setReturnValue(true);
        }
    }

    @Inject(method = "getBestNeighborSignal", at = @At("HEAD"), cancellable = true)
    private void sanctuary$strength(BlockPos pos, CallbackInfoReturnable<Integer> ci) {
        HeadBlockService.Session s = HeadBlockService.current();
        if (s != null && s.level() == this && s.powered() && s.contains(pos)) ci.setReturnValue(15);
    }
}
