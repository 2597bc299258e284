/*
 * Exposes ChunkMap's private visibleChunkMap, a long-keyed map of chunk holders, through a getter
 * generated by Mixin. Callers reach it by casting a ChunkMap to this interface.
 */
package fr.ixrerix.sanctuary.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkMap.class)
public interface CensusChunkMapAccessor {
    @Accessor("visibleChunkMap")
    Long2ObjectLinkedOpenHashMap<ChunkHolder> sanctuary$censusVisibleChunks();
}
