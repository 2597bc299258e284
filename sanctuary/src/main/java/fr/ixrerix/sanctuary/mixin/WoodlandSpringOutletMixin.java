/*
 * Brackets a chunk's generation post-processing. Outlet data is captured into a per-chunk field at
 * the start and handed to the finishing step at the end, so finishing works from what was captured
 * before post-processing ran.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.worldgen.WoodlandSpringOutlets;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Woodland outlets captured before chunk post-processing are finished once it ends. */
@Mixin(LevelChunk.class)
public abstract class WoodlandSpringOutletMixin {
    /**
     * Holds the capture only between the two hooks of one postProcessGeneration call, and is EMPTY
     * outside that window.
     */
    @Unique
    private WoodlandSpringOutlets.Pending sanctuary$pendingWoodlandOutlets = WoodlandSpringOutlets.Pending.EMPTY;

    @Inject(method = "postProcessGeneration", at = @At("HEAD"))
    private void sanctuary$captureWoodlandOutlets(final ServerLevel level, final CallbackInfo callback) {
        this.sanctuary$pendingWoodlandOutlets = WoodlandSpringOutlets.capturePending(level, (LevelChunk) (Object) this);
    }

    @Inject(method = "postProcessGeneration", at = @At("TAIL"))
    private void sanctuary$finishWoodlandOutlets(final ServerLevel level, final CallbackInfo callback) {
        final WoodlandSpringOutlets.Pending pending = this.sanctuary$pendingWoodlandOutlets;
        // The field is reset before finish runs, so no later call on this chunk reuses this
        // capture, even if finish throws.
        this.sanctuary$pendingWoodlandOutlets = WoodlandSpringOutlets.Pending.EMPTY;
        WoodlandSpringOutlets.finish(level, (LevelChunk) (Object) this, pending);
    }
}
