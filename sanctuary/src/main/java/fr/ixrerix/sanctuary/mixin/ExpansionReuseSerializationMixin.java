/*
 * Carries a void-reuse marker through chunk loading and saving. On load, parse keeps a copy of the
 * raw tag when ExpansionVoidReuse asks for it, and read hands that tag to ExpansionVoidReuse.read,
 * which may supply a whole replacement chunk. Otherwise the marker is applied to the chunk vanilla
 * builds. On save, copyOf records the live chunk's marker and write stores it in the output tag.
 * The parse-then-read order matters, because read consumes the tag that parse stored on the same
 * data object.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.expansion.ExpansionReuseSerializedData;
import fr.ixrerix.sanctuary.expansion.ExpansionVoidReuse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SerializableChunkData.class)
public abstract class ExpansionReuseSerializationMixin implements ExpansionReuseSerializedData {
    /**
     * Set only by parse and cleared by the first read, so a captured tag serves at most one read.
     */
    @Unique private CompoundTag sanctuary$originalNbt;
    /**
     * Filled by read from the reuse decision or by copyOf from the live chunk, then used by the
     * RETURN hook of read or by write.
     */
    @Unique private String sanctuary$reuseMarker = "";

    @Override public void sanctuary$originalReuseNbt(CompoundTag tag) { sanctuary$originalNbt = tag; }
    @Override public void sanctuary$serializedReuseMarker(String token) { sanctuary$reuseMarker = token; }

    /**
     * Static hook on the factory method: with no this, the tag is attached to the returned
     * instance through the interface.
     */
    @Inject(method = "parse", at = @At("RETURN"))
    private static void sanctuary$captureOriginal(LevelHeightAccessor height, PalettedContainerFactory factory,
            CompoundTag raw, CallbackInfoReturnable<SerializableChunkData> cir) {
        // A copy is stored rather than the tag vanilla holds, so later edits to the raw tag do not
        // change what read receives; nothing is stored when parse returned null or needsOriginal
        // declines.
        if (cir.getReturnValue() != null && ExpansionVoidReuse.needsOriginal(height, raw))
            ((ExpansionReuseSerializedData)cir.getReturnValue()).sanctuary$originalReuseNbt(raw.copy());
    }

    @Inject(method = "read", at = @At("HEAD"), cancellable = true)
    private void sanctuary$restoreCertifiedVoid(ServerLevel level, PoiManager pois, RegionStorageInfo storage,
            ChunkPos position, CallbackInfoReturnable<ProtoChunk> cir) {
        var decision = ExpansionVoidReuse.read(level, position, sanctuary$originalNbt);
        // Cleared at once so a second read on the same data object sees null instead of a stale
        // tag.
        sanctuary$originalNbt = null;
        // Stored so the RETURN hook applies the marker to a chunk that vanilla reads.
        sanctuary$reuseMarker = decision.trustedMarker();
        // A replacement cancels vanilla's own read, so the RETURN hook does not run for it;
        // ExpansionVoidReuse.read has already marked it.
        if (decision.replacement() != null) cir.setReturnValue(decision.replacement());
    }

    @Inject(method = "read", at = @At("RETURN"))
    private void sanctuary$restoreNativeMarker(ServerLevel level, PoiManager pois, RegionStorageInfo storage,
            ChunkPos position, CallbackInfoReturnable<ProtoChunk> cir) {
        // Only a chunk that vanilla itself built reaches here, and the stored trusted marker is
        // passed to loaded for it.
        if (cir.getReturnValue() != null)
            ExpansionVoidReuse.loaded(level, cir.getReturnValue(), sanctuary$reuseMarker);
    }

    /**
     * Runs for each chunk snapshot taken for saving; the marker is read from the live chunk at
     * copy time.
     */
    @Inject(method = "copyOf", at = @At("RETURN"))
    private static void sanctuary$captureNativeMarker(ServerLevel level, ChunkAccess chunk,
            CallbackInfoReturnable<SerializableChunkData> cir) {
        ((ExpansionReuseSerializedData)cir.getReturnValue()).sanctuary$serializedReuseMarker(ExpansionVoidReuse.marker(chunk));
    }

    @Inject(method = "write", at = @At("RETURN"))
    private void sanctuary$persistNativeMarker(CallbackInfoReturnable<CompoundTag> cir) {
        // An empty marker writes no key, so unmarked chunks save exactly as vanilla would.
        if (!sanctuary$reuseMarker.isEmpty()) cir.getReturnValue().putString("sanctuary:void_reuse", sanctuary$reuseMarker);
    }
}
