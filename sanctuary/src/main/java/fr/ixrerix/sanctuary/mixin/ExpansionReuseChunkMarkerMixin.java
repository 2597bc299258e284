/*
 * Gives every chunk a mutable reuse marker string, so each ChunkAccess satisfies
 * ExpansionReuseMarker. The marker is plain in-memory state that the two accessors read and
 * replace.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.expansion.ExpansionReuseMarker;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ChunkAccess.class)
public abstract class ExpansionReuseChunkMarkerMixin implements ExpansionReuseMarker {
    /**
     * Starts empty for every newly created chunk until the setter runs.
     */
    @Unique private String sanctuary$reuseMarker = "";
    @Override public String sanctuary$reuseMarker() { return sanctuary$reuseMarker; }
    @Override public void sanctuary$reuseMarker(String token) { sanctuary$reuseMarker = token; }
}
