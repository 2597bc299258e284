/*
 * Skips the block-break particle spawn whenever the mining manager says it replaces the break
 * effect for that entity and position.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.mining.MiningManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Block.class)
public abstract class MiningBreakEffectMixin {
    @Inject(method = "spawnDestroyByEntityParticles", at = @At("HEAD"), cancellable = true)
    private void sanctuary$groupSound(Level level, Entity entity, BlockPos pos, BlockState state, CallbackInfo ci) {
        // Cancelling at the head stops vanilla particles from spawning at all. When the manager
        // returns false, nothing changes.
        if (MiningManager.replacesBreakEffect(entity, pos)) {
            ci.cancel();
        }
    }
}
