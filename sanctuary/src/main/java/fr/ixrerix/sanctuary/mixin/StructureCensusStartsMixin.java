/*
 * Forwards each chunk to StructureCensusService.observeStarts after ServerLevel finishes its own
 * onStructureStartsAvailable handling, with this level as the census scope.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.knowledge.structures.StructureCensusService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records a chunk's structure starts once the server level reports them available.
 */
@Mixin(ServerLevel.class)
public abstract class StructureCensusStartsMixin {

    @Inject(method = "onStructureStartsAvailable", at = @At("RETURN"))
    private void sanctuary$recordNativeStarts(ChunkAccess chunk, CallbackInfo callback) {
        // The cast through Object reaches the target type; at run time this instance is the
        // ServerLevel.
        StructureCensusService.observeStarts((ServerLevel) (Object) this, chunk);
    }
}
