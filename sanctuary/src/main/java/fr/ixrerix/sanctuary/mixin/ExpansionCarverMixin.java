/*
 * Turns off the carver stage for chunk generators whose biome source is an ExpansionBiomeSource;
 * other generators carve as usual. The biome source is read on every call, so each generator is
 * decided by its own source.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.expansion.ExpansionBiomeSource;

import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips vanilla carvers for generators using the expansion biome source. */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class ExpansionCarverMixin {
    /**
     * Cancelling at HEAD skips the whole carving step for that chunk, leaving the terrain as the
     * earlier stages produced it.
     */
    @Inject(method = "generateCarvers", at = @At("HEAD"), cancellable = true)
    private void sanctuary$keepExpansionCavities(CallbackInfo callback) {
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator)(Object)this;
        if (generator.getBiomeSource() instanceof ExpansionBiomeSource) callback.cancel();
    }
}
