/*
 * After NoiseBasedChunkGenerator.buildTerrain returns, chains one hydrology pass onto the terrain
 * future so water is applied only once the chunk's terrain is built. Runtimes are tried in a fixed
 * order (population, cavern, rift, woodland, layered, natural, then HydrologyRuntime), and the
 * first whose enabled check accepts this generator is the only one applied. Each pass gets the
 * generator, the RandomState and the finished chunk, and the future still yields that same chunk.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.worldgen.CavernHydrologyRuntime;
import fr.ixrerix.sanctuary.worldgen.HydrologyRuntime;
import fr.ixrerix.sanctuary.worldgen.LayeredHydrologyRuntime;
import fr.ixrerix.sanctuary.worldgen.NaturalHydrologyRuntime;
import fr.ixrerix.sanctuary.worldgen.PopulationHydrologyRuntime;
import fr.ixrerix.sanctuary.worldgen.RiftHydrologyRuntime;
import fr.ixrerix.sanctuary.worldgen.WoodlandHydrologyRuntime;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs the first enabled hydrology runtime over each chunk once its terrain
 * has been built.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class SurfaceHydrologyMixin {

    /**
     * cancellable is required because the callback's return value is replaced, here always by a
     * future wrapping the original one.
     */
    @Inject(method = "buildTerrain", at = @At("RETURN"), cancellable = true)
    private void sanctuary$surfaceWater(
            ChunkAccess proto,
            Blender blender,
            RandomState state,
            StructureManager structures,
            BiomeManager biomes,
            WorldGenRegion region,
            Set<Holder<Biome>> biomeSet,
            CallbackInfoReturnable<CompletableFuture<ChunkAccess>> callback) {
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) (Object) this;
        // Order matters: when several runtimes report enabled for one generator, only the earliest
        // runs, so moving a check changes which hydrology a world gets.
        if (PopulationHydrologyRuntime.enabled(generator)) {
            // thenApply runs the pass after terrain completes and returns the chunk itself, so
            // later steps receive the same chunk; an exceptional terrain future skips the pass and
            // carries its failure on.
            callback.setReturnValue(callback.getReturnValue().thenApply(chunk -> {
                PopulationHydrologyRuntime.apply(generator, state, chunk);
                return chunk;
            }));
            // Returning here keeps later runtimes from being stacked onto the same future.
            return;
        }
        if (CavernHydrologyRuntime.enabled(generator)) {
            callback.setReturnValue(callback.getReturnValue().thenApply(chunk -> {
                CavernHydrologyRuntime.apply(generator, state, chunk);
                return chunk;
            }));
            return;
        }
        if (RiftHydrologyRuntime.enabled(generator)) {
            callback.setReturnValue(callback.getReturnValue().thenApply(chunk -> {
                RiftHydrologyRuntime.apply(generator, state, chunk);
                return chunk;
            }));
            return;
        }
        if (WoodlandHydrologyRuntime.enabled(generator)) {
            callback.setReturnValue(callback.getReturnValue().thenApply(chunk -> {
                WoodlandHydrologyRuntime.apply(generator, state, chunk);
                return chunk;
            }));
            return;
        }
        if (LayeredHydrologyRuntime.enabled(generator)) {
            callback.setReturnValue(callback.getReturnValue().thenApply(chunk -> {
                LayeredHydrologyRuntime.apply(generator, state, chunk);
                return chunk;
            }));
            return;
        }
        if (NaturalHydrologyRuntime.enabled(generator)) {
            callback.setReturnValue(callback.getReturnValue().thenApply(chunk -> {
                NaturalHydrologyRuntime.apply(generator, state, chunk);
                return chunk;
            }));
            return;
        }
        // HydrologyRuntime is the last fallback; when nothing is enabled the original future is
        // left untouched.
        if (HydrologyRuntime.enabled(generator)) {
            callback.setReturnValue(callback.getReturnValue().thenApply(chunk -> {
                HydrologyRuntime.apply(generator, state, chunk);
                return chunk;
            }));
        }
    }
}
