/*
 * Sends block reads and writes at positions covered by a HeadBlockService session to that session
 * instead of the world. For getBlockState, removeBlock, getBlockEntity and setBlock alike,
 * HeadBlockService.at looks up a session for this level and position. When one is found, the
 * vanilla method is skipped and the session supplies the result.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.HeadBlockService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class HeadBlockLevelMixin {
    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void sanctuary$state(BlockPos pos, CallbackInfoReturnable<BlockState> ci) {
        HeadBlockService.Session s = HeadBlockService.at((Level) (Object) this, pos);
        // The state the session reports for that position replaces the world's state.
        if (s != null) ci.setReturnValue(s.stateAt(pos));
    }

    @Inject(method = "removeBlock", at = @At("HEAD"), cancellable = true)
    private void sanctuary$remove(BlockPos pos, boolean piston, CallbackInfoReturnable<Boolean> ci) {
        HeadBlockService.Session s = HeadBlockService.at((Level) (Object) this, pos);
        // Removal becomes a change to air on the session; the piston flag is ignored.
        if (s != null) ci.setReturnValue(s.change(Blocks.AIR.defaultBlockState()));
    }

    @Inject(method = "getBlockEntity", at = @At("HEAD"), cancellable = true)
    private void sanctuary$entity(BlockPos pos, CallbackInfoReturnable<BlockEntity> ci) {
        HeadBlockService.Session s = HeadBlockService.at((Level) (Object) this, pos);
        // Returns the session's entity, the one HeadBlockChunkMixin stores, even when it is null.
        if (s != null) ci.setReturnValue(s.entity);
    }

    /**
     * Targets the four-argument setBlock. Flags and the update limit are ignored, and the result
     * of the session change is returned as the success value.
     */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"), cancellable = true)
    private void sanctuary$write(BlockPos pos, BlockState state, int flags, int limit, CallbackInfoReturnable<Boolean> ci) {
        HeadBlockService.Session s = HeadBlockService.at((Level) (Object) this, pos);
        if (s != null) ci.setReturnValue(s.change(state));
    }
}
