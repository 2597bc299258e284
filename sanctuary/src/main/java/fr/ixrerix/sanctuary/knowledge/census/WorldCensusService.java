/*
 * Wires up the terrain census tick hooks and the census commands, and captures terrain and stock
 * snapshots together on the server thread. The Snapshot helpers total one id across all dimensions
 * or across the four stock sources, saturating at Long.MAX_VALUE.
 */
package fr.ixrerix.sanctuary.knowledge.census;

import net.minecraft.server.MinecraftServer;

public final class WorldCensusService {
	private WorldCensusService() {}

	public static void register() {
		TerrainCensus.register();
		WorldCensusCommands.register();
	}

	public static Snapshot capture(MinecraftServer server) {
		if (!server.isSameThread()) throw new IllegalStateException("World census must be read on the server thread");
		return new Snapshot(TerrainCensus.snapshot(server), StockCensus.snapshot(server));
	}

	public record Snapshot(TerrainCensus.Snapshot terrain, StockCensus.Snapshot stocks) {
		public long terrainCount(String blockId) {
			long total = 0L;
			for (TerrainCensus.DimensionSnapshot dimension : terrain.dimensions()) {
				total = add(total, dimension.blockCounts().getOrDefault(blockId, 0L));
			}
			return total;
		}

		public long stockCount(String itemId) {
			long total = stocks.playerItems().getOrDefault(itemId, 0L);
			total = add(total, stocks.blockContainerItems().getOrDefault(itemId, 0L));
			total = add(total, stocks.entityContainerItems().getOrDefault(itemId, 0L));
			return add(total, stocks.groundItems().getOrDefault(itemId, 0L));
		}
	}

	// Saturating addition.
	private static long add(long left, long right) {
		// Example: left Long.MAX_VALUE - 3 and right 4 give Long.MAX_VALUE instead of wrapping to
		// a negative value.
		return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
	}
}
