/*
 * Hooks the return of chunk feature generation and, once the returned future completes, hands the
 * finished chunk and its server level to StructureCensusService.observeFeatures. The census call
 * is chained onto the future instead of running when the method returns, so it sees the chunk only
 * after its features are placed.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.knowledge.structures.StructureCensusService;

import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Captures chunks once their feature generation has completed.
 */
@Mixin(ChunkStatusTasks.class)
public abstract class StructureCensusFeaturesMixin {

    @Inject(method = "generateFeatures", at = @At("RETURN"))
    private static void sanctuary$recordSuccessfulFeatures(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> neighbors, ChunkAccess chunk,
            CallbackInfoReturnable<CompletableFuture<ChunkAccess>> callback) {
        // When the debug switch disables features, no census observation is scheduled, so chunks
        // generated in that mode are never reported here.
        if (SharedConstants.DEBUG_DISABLE_FEATURES) {
            return;
        }
        // thenAccept runs only on normal completion, so a future that completes exceptionally
        // skips the census; the future it returns is not kept.
        callback.getReturnValue().thenAccept(completed -> StructureCensusService.observeFeatures(
                context.level(), completed));
    }
}
