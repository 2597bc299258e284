/*
 * Brackets chunk post-processing so two spring-outlet passes see the chunk before and after it.
 * The head hook captures pending state from PopulationSpringOutlets and then CavernSpringOutlets,
 * and the tail hook gives each capture back to its finish method in the same order. The two fields
 * carry that state between the hooks of one call on the same chunk.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.worldgen.CavernSpringOutlets;
import fr.ixrerix.sanctuary.worldgen.PopulationSpringOutlets;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelChunk.class)
public abstract class CavernSpringOutletMixin {

    /**
     * Holds the population capture only between the head and tail of one postProcessGeneration
     * call, and is EMPTY at all other times.
     */
    @Unique
    private PopulationSpringOutlets.Pending sanctuary$pendingPopulationOutlets = PopulationSpringOutlets.Pending.EMPTY;

    @Unique
    private CavernSpringOutlets.Pending sanctuary$pendingCavernOutlets = CavernSpringOutlets.Pending.EMPTY;

    @Inject(method = "postProcessGeneration", at = @At("HEAD"))
    private void sanctuary$captureCavernOutlets(ServerLevel level, CallbackInfo callback) {
        sanctuary$pendingPopulationOutlets = PopulationSpringOutlets
                .capturePending(level, (LevelChunk) (Object) this);
        sanctuary$pendingCavernOutlets = CavernSpringOutlets
                .capturePending(level, (LevelChunk) (Object) this);
    }

    @Inject(method = "postProcessGeneration", at = @At("TAIL"))
    private void sanctuary$finishCavernOutlets(ServerLevel level, CallbackInfo callback) {
        PopulationSpringOutlets.Pending population = sanctuary$pendingPopulationOutlets;
        // The field is reset before finish runs, so no later call can reuse this capture, even if
        // finish throws.
        sanctuary$pendingPopulationOutlets = PopulationSpringOutlets.Pending.EMPTY;
        PopulationSpringOutlets.finish(level, (LevelChunk) (Object) this, population);
        CavernSpringOutlets.Pending pending = sanctuary$pendingCavernOutlets;
        // Like the population field, it is cleared before finish, so each capture is consumed
        // exactly once.
        sanctuary$pendingCavernOutlets = CavernSpringOutlets.Pending.EMPTY;
        CavernSpringOutlets.finish(level, (LevelChunk) (Object) this, pending);
    }
}
