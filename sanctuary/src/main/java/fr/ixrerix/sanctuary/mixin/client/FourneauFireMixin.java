/*
 * Lets FourneauFire take over the furnace block's client-side animateTick. Its boolean result
 * decides whether the vanilla animation still runs.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.FourneauFire;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the vanilla furnace animation whenever FourneauFire handles the block. */
@Mixin(FurnaceBlock.class)
public abstract class FourneauFireMixin {
    @Inject(method = "animateTick", at = @At("HEAD"), cancellable = true)
    private void sanctuary$facadeFire(BlockState state, Level level, BlockPos position, RandomSource random, CallbackInfo callback) {
        // Receives the same arguments vanilla does. True cancels the method so vanilla's effects
        // are not added on top, and false leaves the vanilla animation untouched.
        if (FourneauFire.animate(state, level, position, random)) {
            callback.cancel();
        }
    }
}
