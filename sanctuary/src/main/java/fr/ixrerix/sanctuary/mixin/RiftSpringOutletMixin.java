/*
 * Brackets a chunk's generation post-processing with RiftSpringOutlets: the head hook stores what
 * capturePending returns in a field added to the chunk, and the tail hook passes it to finish.
 * That field is the only state carried between the two hooks.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.worldgen.RiftSpringOutlets;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Outlets captured before chunk post-processing are finished once it ends. */
@Mixin(LevelChunk.class)
public abstract class RiftSpringOutletMixin {
    /**
     * Holds EMPTY except between the head and tail of a postProcessGeneration call.
     */
    @Unique
    private RiftSpringOutlets.Pending sanctuary$pendingRiftOutlets = RiftSpringOutlets.Pending.EMPTY;

    @Inject(method = "postProcessGeneration", at = @At("HEAD"))
    private void sanctuary$captureRiftOutlets(final ServerLevel level, final CallbackInfo callback) {
        this.sanctuary$pendingRiftOutlets = RiftSpringOutlets.capturePending(level, (LevelChunk) (Object) this);
    }

    @Inject(method = "postProcessGeneration", at = @At("TAIL"))
    private void sanctuary$finishRiftOutlets(final ServerLevel level, final CallbackInfo callback) {
        final RiftSpringOutlets.Pending pending = this.sanctuary$pendingRiftOutlets;
        // Reset before finish runs, so a later call never reuses this capture, even if finish
        // throws.
        this.sanctuary$pendingRiftOutlets = RiftSpringOutlets.Pending.EMPTY;
        RiftSpringOutlets.finish(level, (LevelChunk) (Object) this, pending);
    }
}
