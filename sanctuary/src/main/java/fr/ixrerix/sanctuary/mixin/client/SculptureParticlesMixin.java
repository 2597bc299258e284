/*
 * Hands client-side block changes and break particles to the sculpture particle system. Each
 * change of a block is recorded, and the system can take over destroy and hit particles,
 * suppressing the game's own.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.SculptureParticles;
import fr.ixrerix.sanctuary.plans.Statuary;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class SculptureParticlesMixin {

    /**
     * HEAD records the position before the block is replaced, whether or not the change later
     * succeeds.
     */
    @Inject(method = "setBlock", at = @At("HEAD"))
    private void sanctuary$remember(BlockPos pos, BlockState state, int flags, int maxUpdateDepth,
            CallbackInfoReturnable<Boolean> cir) {
        // Placing a statuary block is not remembered; any other block change is.
        if (!state.is(Statuary.BLOCK)) {
            SculptureParticles.remember((ClientLevel) (Object) this, pos);
        }
    }

    /**
     * When destroy returns true, the system has drawn its own chips and the game's break particles
     * are cancelled.
     */
    @Inject(method = "addDestroyBlockEffect", at = @At("HEAD"), cancellable = true)
    private void sanctuary$chips(BlockPos pos, BlockState broken, CallbackInfo ci) {
        if (SculptureParticles.destroy((ClientLevel) (Object) this, pos, broken)) {
            ci.cancel();
        }
    }

    /**
     * Same rule for the particles made while a block is being hit: a true result cancels the
     * game's own.
     */
    @Inject(method = "addBreakingParticles", at = @At("HEAD"), cancellable = true)
    private void sanctuary$chip(BlockPos pos, Direction side, BlockState broken, CallbackInfo ci) {
        if (SculptureParticles.hit((ClientLevel) (Object) this, pos, side, broken)) {
            ci.cancel();
        }
    }
}
