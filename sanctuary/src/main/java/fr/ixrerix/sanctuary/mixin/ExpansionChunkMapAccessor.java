/*
 * Exposes the chunk map's private long-keyed map of chunk holders waiting to unload. The accessor
 * returns the live map, so changes to it alter what vanilla unloads.
 */
package fr.ixrerix.sanctuary.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes vanilla's pending chunk unloads. */
@Mixin(ChunkMap.class)
public interface ExpansionChunkMapAccessor {
	@Accessor("pendingUnloads")
	Long2ObjectLinkedOpenHashMap<ChunkHolder> sanctuary$pendingUnloads();
}
