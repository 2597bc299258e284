package fr.ixrerix.sanctuary.knowledge.census;

import fr.ixrerix.sanctuary.mixin.CensusChunkMapAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** The chunks of a level that are loaded and fully generated, read through the chunk map's holders. */
public final class LoadedChunks {
	private LoadedChunks() {}

	/**
	 * A copy taken now, so callers may load or unload chunks while walking it. Holders whose latest
	 * chunk is still a proto chunk are skipped.
	 */
	public static List<LevelChunk> full(ServerLevel level) {
		var holders = ((CensusChunkMapAccessor) level.getChunkSource().chunkMap).sanctuary$censusVisibleChunks();
		List<LevelChunk> chunks = new ArrayList<>(holders.size());
		for (ChunkHolder holder : holders.values()) {
			// getLatestChunk may return a chunk still being generated; the pattern both skips
			// those and casts, so the list holds only LevelChunk instances.
			if (holder.getLatestChunk() instanceof LevelChunk chunk) chunks.add(chunk);
		}
		return chunks;
	}
}
