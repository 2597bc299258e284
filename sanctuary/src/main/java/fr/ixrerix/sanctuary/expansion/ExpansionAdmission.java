/*
 * Checks, before an expansion island is admitted, that none of its chunks is already in use.
 * positions builds the chunk list after guards for the server thread, the origin island and size.
 * verify then checks live and pending-unload holders, reads each chunk's stored data in batches
 * and fails if any chunk has saved data, and checks the holders again. All waits share one
 * absolute nanoTime deadline. Failures are IOExceptions; OccupiedException marks a conflicting
 * chunk, and the message search_timeout marks an expired deadline.
 */
package fr.ixrerix.sanctuary.expansion;

import fr.ixrerix.sanctuary.mixin.ExpansionChunkMapAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Safety gate checking that an expansion's chunks are neither saved nor loaded. */
public final class ExpansionAdmission {
	/**
	 * Chunk cap for non-spatial generations; spatial generations are allowed 8,000.
	 */
	private static final int MAX_CHUNKS = 4_000;
	/**
	 * Number of chunk reads issued together before waiting on them.
	 */
	private static final int READ_BATCH = 64;
	private static final long DEADLINE_NANOS = TimeUnit.SECONDS.toNanos(30L);

	private ExpansionAdmission() {
	}

	public static final class OccupiedException extends IOException {
		public OccupiedException(String message) {
			super(message);
		}
	}

	public static void verify(ServerLevel level, ExpansionIsland island) throws IOException {
		verify(level, island, searchDeadline());
	}

	/**
	 * The result is an absolute System.nanoTime value; compare it by subtraction, as checkDeadline
	 * does, because nanoTime values can be negative.
	 */
	public static long searchDeadline() {
		return System.nanoTime() + DEADLINE_NANOS;
	}

	/**
	 * Proves holder absence, then scans every reserved chunk in bounded batches and proves
	 * it again. No cleanup or retry is performed.
	 */
	public static void verify(ServerLevel level, ExpansionIsland island, long deadlineNanos)
			throws IOException {
		checkDeadline(deadlineNanos);
		List<ChunkPos> positions = positions(level, island);
		ChunkMap holders = level.getChunkSource().chunkMap;
		verifyHolders(holders, positions, deadlineNanos);
		// Batches of 64 positions; for example, 150 positions are read as indexes 0–63, 64–127 and
		// 128–149.
		for (int start = 0; start < positions.size(); start += READ_BATCH) {
			checkDeadline(deadlineNanos);
			int end = Math.min(positions.size(), start + READ_BATCH);
			ArrayList<CompletableFuture<Optional<CompoundTag>>> reads =
					new ArrayList<>();
			for (int i = start; i < end; i++) {
				reads.add(holders.read(positions.get(i)));
			}
			ChunkPos occupied = null;
			try {
				for (int i = 0; i < reads.size(); i++) {
					// Each wait is limited to the time left before the shared deadline, so a batch
					// cannot overrun it.
					long remaining = deadlineNanos - System.nanoTime();
					if (remaining <= 0L) throw new TimeoutException(
							"Admission deadline expired");
					if (reads.get(i).get(remaining, TimeUnit.NANOSECONDS).isPresent()) {
						// Every read in the batch is awaited before anything is reported; if
						// several chunks are occupied, the last one found is named.
						occupied = positions.get(start + i);
					}
				}
			} catch (InterruptedException exception) {
				// Restores the interrupt flag before converting the exception to an IOException.
				Thread.currentThread().interrupt();
				throw new IOException("Expansion admission interrupted", exception);
			} catch (TimeoutException exception) {
				throw new IOException("search_timeout", exception);
			} catch (ExecutionException exception) {
				throw new IOException("Expansion could not prove that every reserved chunk is absent",
						exception);
			}
			checkDeadline(deadlineNanos);
			if (occupied != null) {
				throw new OccupiedException("Expansion intersects an existing saved chunk: "
						+ occupied);
			}
		}
		// The second holder pass catches chunks that were loaded while the reads were pending.
		verifyHolders(holders, positions, deadlineNanos);
	}

	/** Re-checks that no reserved chunk has a loaded or unloading holder. */
	public static void verifyHolders(ServerLevel level, ExpansionIsland island, long deadlineNanos)
			throws IOException {
		checkDeadline(deadlineNanos);
		verifyHolders(level.getChunkSource().chunkMap, positions(level, island), deadlineNanos);
	}

	private static List<ChunkPos> positions(ServerLevel level, ExpansionIsland island)
			throws IOException {
		// Holder maps are inspected directly, so the check refuses to run off the server thread.
		if (!level.getServer().isSameThread()) {
			throw new IOException("Expansion admission must run on the server thread");
		}
		if (island.origin()) {
			throw new IOException("The existing Sanctuary region cannot be admitted again");
		}
		// Scan the chunk square bounding the reserved radius.
		int radius = island.reservedRadius();
		// floorDiv rounds toward negative infinity. For example, center x -100 with radius 50
		// spans chunks -10 to -4, which is 7 columns.
		int minX = Math.floorDiv(island.centerX() - radius, 16);
		int maxX = Math.floorDiv(island.centerX() + radius, 16);
		int minZ = Math.floorDiv(island.centerZ() - radius, 16);
		int maxZ = Math.floorDiv(island.centerZ() + radius, 16);
		int limit = ExpansionIsland.spatialGeneration(island.generation())
				? 8_000 : MAX_CHUNKS;
		// The product is computed as a long to avoid int overflow. The limit applies to the whole
		// bounding square, even though spatial generations later skip chunks the island does not
		// own.
		if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > limit) {
			throw new IOException("Expansion admission exceeds " + limit + " chunks");
		}
		ChunkMap holders = level.getChunkSource().chunkMap;
		// The pending-unload map is reachable only through this mixin accessor, so admission fails
		// when the accessor is absent.
		if (!(holders instanceof ExpansionChunkMapAccessor)) {
			throw new IOException("Expansion chunk safety accessor is unavailable");
		}
		ArrayList<ChunkPos> positions = new ArrayList<>();
		for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++) {
			if (ExpansionIsland.spatialGeneration(island.generation())
					&& !island.ownsChunk(x, z)) continue;
			positions.add(new ChunkPos(x, z));
		}
		return positions;
	}

	private static void verifyHolders(ChunkMap holders, List<ChunkPos> positions, long deadlineNanos)
			throws IOException {
		for (ChunkPos position : positions) {
			checkDeadline(deadlineNanos);
			rejectHolder(holders, position);
		}
	}

	public static void checkDeadline(long deadlineNanos) throws IOException {
		if (deadlineNanos - System.nanoTime() <= 0L) throw new IOException("search_timeout");
	}

	/** Rejects loaded updating holders and unloading chunks without altering either map. */
	private static void rejectHolder(ChunkMap holders, ChunkPos position) throws IOException {
		// Both holder maps are keyed by the packed long form of the chunk position.
		long key = position.pack();
		boolean updating = holders.getUpdatingChunkIfPresent(key) != null;
		boolean pendingUnload = ((ExpansionChunkMapAccessor) holders).sanctuary$pendingUnloads()
				.containsKey(key);
		if (updating || pendingUnload) {
			throw new OccupiedException(
					"Expansion intersects a loaded or unloading chunk: " + position);
		}
	}
}
