/*
 * Keeps, for each chunk, spring-outlet data that is captured before post-generation processing and
 * used after it. Capture runs at the start of postProcessGeneration and finish at its end, and the
 * pending value lives in a field added to the chunk between the two.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.worldgen.LayeredSpringOutlets;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelChunk.class)
public abstract class LayeredSpringOutletMixin {
    @Unique
    private LayeredSpringOutlets.Pending sanctuary$pendingSpringOutlets = LayeredSpringOutlets.Pending.EMPTY;

    @Inject(method = "postProcessGeneration", at = @At("HEAD"))
    private void sanctuary$captureSpringOutlets(ServerLevel level, CallbackInfo callback) {
        sanctuary$pendingSpringOutlets = LayeredSpringOutlets.capturePending(level, (LevelChunk) (Object) this);
    }

    @Inject(method = "postProcessGeneration", at = @At("TAIL"))
    private void sanctuary$finishSpringOutlets(ServerLevel level, CallbackInfo callback) {
        LayeredSpringOutlets.Pending pending = sanctuary$pendingSpringOutlets;
        // The field is reset to EMPTY before finish runs. That way a later processing pass, or a
        // finish that throws, never works on stale pending data.
        sanctuary$pendingSpringOutlets = LayeredSpringOutlets.Pending.EMPTY;
        LayeredSpringOutlets.finish(level, (LevelChunk) (Object) this, pending);
    }
}
