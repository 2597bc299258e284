/*
 * Keeps a running per-server tally of non-air blocks in loaded chunk sections, counting only a few
 * sections per tick rather than all at once. refresh runs at the end of each server tick and again
 * on every read. It matches each level's loaded chunks to cached section entries, drops counts
 * whose section revision has moved, and counts queued sections within a per-tick budget. snapshot
 * and chunkSnapshot sum only the sections already counted and report how many are still pending
 * and for how long. Reads and refreshes throw unless they are called on the server thread.
 */
package fr.ixrerix.sanctuary.knowledge.census;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class TerrainCensus {
	/**
	 * At most this many non-air sections are counted per server tick, summed over every refresh in
	 * that tick. All-air sections and queue entries that are skipped cost nothing.
	 */
	public static final int SECTION_BUDGET_PER_TICK = 16;
	/**
	 * Keyed by server identity; an entry is created on the first refresh and removed by the stop
	 * hook that register installs.
	 */
	private static final Map<MinecraftServer, CensusState> SERVERS = new IdentityHashMap<>();

	private TerrainCensus() {}

	/**
	 * The tick hook keeps counting moving even when nobody reads the census.
	 */
	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(TerrainCensus::refresh);
		ServerLifecycleEvents.SERVER_STOPPED.register(SERVERS::remove);
	}

	/**
	 * Refreshes first, so the result matches the chunks loaded right now. Pending sections add
	 * nothing to blockCounts, so totals leave them out until complete() holds. Example: sections
	 * pending since ticks 100 and 120, read at tick 130, give oldestPendingTicks 30;
	 * lastCountedTick stays -1 if nothing is counted.
	 */
	public static Snapshot snapshot(MinecraftServer server) {
		CensusState state = refresh(server);
		long now = server.getTickCount();
		List<DimensionSnapshot> dimensions = new ArrayList<>();
		for (Map.Entry<ServerLevel, DimensionState> dimension : state.dimensions.entrySet()) {
			DimensionState data = dimension.getValue();
			Map<String, Long> counts = new TreeMap<>();
			int countedSections = 0;
			long lastCountedTick = -1L;
			long oldestPendingTicks = 0L;
			for (SectionEntry entry : data.sections.values()) {
				if (entry.counts == null) {
					oldestPendingTicks = Math.max(oldestPendingTicks, now - entry.pendingSince);
					continue;
				}
				countedSections++;
				lastCountedTick = Math.max(lastCountedTick, entry.countedTick);
				entry.counts.forEach((block, count) -> counts.merge(block, count, Long::sum));
			}
			// A chunk counts only when every one of its sections is counted, so a single pending
			// section keeps the whole chunk out.
			int countedChunks = (int) data.chunks.values().stream()
					.filter(chunk -> chunk.sections.stream().allMatch(section -> section.counts != null))
					.count();
			dimensions.add(new DimensionSnapshot(
					dimension.getKey().dimension().identifier().toString(), counts, data.chunks.size(),
					countedChunks, data.sections.size(), countedSections, lastCountedTick, oldestPendingTicks));
		}
		// Sorting by dimension id makes the output order independent of the identity map's
		// iteration order.
		dimensions.sort(Comparator.comparing(DimensionSnapshot::dimensionId));
		return new Snapshot(now, dimensions);
	}

	/**
	 * Same aggregation as snapshot, for one chunk. It is empty when the level or the chunk is not
	 * tracked, that is, when the refresh did not walk it.
	 */
	public static Optional<ChunkSnapshot> chunkSnapshot(ServerLevel level, ChunkPos pos) {
		CensusState state = refresh(level.getServer());
		DimensionState dimension = state.dimensions.get(level);
		if (dimension == null) return Optional.empty();
		// Chunks are keyed by the packed ChunkPos long, the same key that refresh stores.
		ChunkEntry chunk = dimension.chunks.get(pos.pack());
		if (chunk == null) return Optional.empty();
		List<SectionEntry> sections = chunk.sections;
		long now = level.getServer().getTickCount();
		Map<String, Long> counts = new TreeMap<>();
		int countedSections = 0;
		long lastCountedTick = -1L;
		long oldestPendingTicks = 0L;
		for (SectionEntry entry : sections) {
			if (entry.counts == null) {
				oldestPendingTicks = Math.max(oldestPendingTicks, now - entry.pendingSince);
				continue;
			}
			countedSections++;
			lastCountedTick = Math.max(lastCountedTick, entry.countedTick);
			entry.counts.forEach((block, count) -> counts.merge(block, count, Long::sum));
		}
		return Optional.of(new ChunkSnapshot(level.dimension().identifier().toString(), pos.x(), pos.z(),
				counts, sections.size(), countedSections, now, lastCountedTick, oldestPendingTicks));
	}

	private static CensusState refresh(MinecraftServer server) {
		// None of the state maps are synchronized, so every access is confined to the server
		// thread.
		if (!server.isSameThread()) throw new IllegalStateException("Terrain census must run on the server thread");
		CensusState state = SERVERS.computeIfAbsent(server, ignored -> new CensusState());
		long now = server.getTickCount();
		// Each pass gets a new epoch; any entry not stamped with it by the end of the walk belongs
		// to a chunk that is no longer walked.
		long epoch = ++state.epoch;
		// Identity set, to match the identity-keyed dimensions map when stale levels are pruned.
		Set<ServerLevel> activeLevels = Collections.newSetFromMap(new IdentityHashMap<>());
		for (ServerLevel level : server.getAllLevels()) {
			activeLevels.add(level);
			DimensionState dimension = state.dimensions.computeIfAbsent(level, ignored -> new DimensionState());
			for (LevelChunk chunk : LoadedChunks.full(level)) {
				long key = chunk.getPos().pack();
				LevelChunkSection[] nativeSections = chunk.getSections();
				ChunkEntry chunkEntry = dimension.chunks.get(key);
				// The chunk entry is rebuilt only when its section array holds different objects.
				// Existing SectionEntry objects are reused by identity, so counts survive for
				// sections that are still the same objects.
				if (!sameSections(chunkEntry, nativeSections)) {
					List<SectionEntry> sections = new ArrayList<>(nativeSections.length);
					for (LevelChunkSection section : nativeSections) {
						SectionEntry entry = dimension.sections.get(section);
						if (entry == null) {
							entry = new SectionEntry(section, now);
							dimension.sections.put(section, entry);
						}
						sections.add(entry);
					}
					chunkEntry = new ChunkEntry(List.copyOf(sections));
					dimension.chunks.put(key, chunkEntry);
				}
				chunkEntry.seenEpoch = epoch;
				for (SectionEntry entry : chunkEntry.sections) {
					LevelChunkSection section = entry.section;
					entry.seenEpoch = epoch;
					// A revision different from the one counted means the section changed; its
					// counts are dropped and its pending clock restarts at now.
					long revision = revision(section);
					if (entry.counts != null && entry.countedRevision != revision) {
						entry.counts = null;
						entry.pendingSince = now;
					}
					if (entry.counts != null) continue;
					// All-air sections are settled at once with an empty map, spend no budget, and
					// are taken off the queue if they were waiting.
					if (section.hasOnlyAir()) {
						entry.counts = Map.of();
						entry.countedRevision = revision;
						entry.countedTick = now;
						if (entry.queued) {
							state.pending.remove(entry);
							entry.queued = false;
						}
						continue;
					}
					// queued mirrors membership in pending and is kept in step at every add and
					// remove.
					if (!entry.queued) {
						entry.queued = true;
						state.pending.add(entry);
					}
				}
			}
			// Drop chunks and sections that were not seen in this pass (unloaded).
			dimension.chunks.values().removeIf(chunk -> chunk.seenEpoch != epoch);
			// Dropped sections are also taken off the queue and marked inactive, so the counting
			// loop skips them.
			dimension.sections.values().removeIf(entry -> {
				if (entry.seenEpoch == epoch) return false;
				entry.active = false;
				state.pending.remove(entry);
				entry.queued = false;
				return true;
			});
		}
		// Levels that getAllLevels no longer returns are dropped, and their sections are dequeued
		// and deactivated the same way.
		state.dimensions.entrySet().removeIf(entry -> {
			if (activeLevels.contains(entry.getKey())) return false;
			entry.getValue().sections.values().forEach(section -> {
				section.active = false;
				state.pending.remove(section);
				section.queued = false;
			});
			return true;
		});
		// spent resets only when the tick number changes, so the tick hook and any reads in the
		// same tick share one budget.
		if (state.budgetTick != now) {
			state.budgetTick = now;
			state.spent = 0;
		}
		// pending keeps insertion order, so taking the first element is FIFO, and requeued
		// sections go to the back.
		while (state.spent < SECTION_BUDGET_PER_TICK && !state.pending.isEmpty()) {
			Iterator<SectionEntry> iterator = state.pending.iterator();
			SectionEntry entry = iterator.next();
			iterator.remove();
			entry.queued = false;
			// Inactive or already counted entries are discarded without spending budget.
			if (!entry.active || entry.counts != null) continue;
			// Budget is spent before counting, so a section that changes on every attempt still
			// uses it and cannot loop forever within one tick.
			state.spent++;
			long before = revision(entry.section);
			Map<String, Long> counts = new HashMap<>();
			// The palette count gives one callback per distinct state. Air is skipped, and states
			// of the same block merge under the block's registry id: two minecraft:oak_stairs
			// states with 3 and 5 give 8.
			entry.section.getStates().count((blockState, count) -> {
				if (blockState.isAir()) return;
				counts.merge(BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString(),
						(long) count, Long::sum);
			});
			// The section changed while it was being counted; queue it again.
			if (before != revision(entry.section)) {
				entry.queued = true;
				state.pending.add(entry);
				continue;
			}
			// The immutable copy is stamped with the pre-count revision, so any later change shows
			// up in the next refresh's comparison.
			entry.counts = Map.copyOf(counts);
			entry.countedRevision = before;
			entry.countedTick = now;
		}
		return state;
	}

	private static long revision(LevelChunkSection section) {
		// Every LevelChunkSection must implement TerrainSectionRevision at runtime, or this cast
		// throws ClassCastException.
		return ((TerrainSectionRevision) section).sanctuary$censusRevision();
	}

	/**
	 * Compares section objects by identity, index by index; a null entry or a different length
	 * means the chunk must be rebuilt.
	 */
	private static boolean sameSections(ChunkEntry known, LevelChunkSection[] sections) {
		if (known == null || known.sections.size() != sections.length) return false;
		for (int index = 0; index < sections.length; index++) {
			if (known.sections.get(index).section != sections[index]) return false;
		}
		return true;
	}

	public record DimensionSnapshot(String dimensionId, Map<String, Long> blockCounts, int loadedChunks,
			int countedChunks, int loadedSections, int countedSections, long lastCountedTick,
			long oldestPendingTicks) {
		public DimensionSnapshot {
			// Copied into a sorted, unmodifiable map, so ids list alphabetically and the caller's
			// map can change freely afterward.
			blockCounts = Collections.unmodifiableMap(new TreeMap<>(blockCounts));
		}

		public boolean complete() {
			return countedSections == loadedSections;
		}

		/**
		 * Example: 18 of 24 sections counted gives 0.75. With no loaded sections it gives 1.0, and
		 * complete() is true as well.
		 */
		public double coverage() {
			return loadedSections == 0 ? 1.0D : (double) countedSections / loadedSections;
		}
	}

	public record Snapshot(long capturedTick, List<DimensionSnapshot> dimensions) {
		public Snapshot {
			dimensions = List.copyOf(dimensions);
		}
	}

	public record ChunkSnapshot(String dimensionId, int chunkX, int chunkZ, Map<String, Long> blockCounts,
			int loadedSections, int countedSections, long capturedTick, long lastCountedTick,
			long oldestPendingTicks) {
		public ChunkSnapshot {
			blockCounts = Collections.unmodifiableMap(new TreeMap<>(blockCounts));
		}

		public boolean complete() {
			return countedSections == loadedSections;
		}

		public double coverage() {
			return loadedSections == 0 ? 1.0D : (double) countedSections / loadedSections;
		}
	}

	/**
	 * Mutable per-server state shared by every refresh and snapshot for that server.
	 */
	private static final class CensusState {
		final Map<ServerLevel, DimensionState> dimensions = new IdentityHashMap<>();
		final LinkedHashSet<SectionEntry> pending = new LinkedHashSet<>();
		long epoch;
		/**
		 * Starts at Long.MIN_VALUE so the first refresh always resets spent.
		 */
		long budgetTick = Long.MIN_VALUE;
		int spent;
	}

	private static final class DimensionState {
		/**
		 * Identity keys, because sections are matched as objects rather than by equality.
		 */
		final Map<LevelChunkSection, SectionEntry> sections = new IdentityHashMap<>();
		final Map<Long, ChunkEntry> chunks = new LinkedHashMap<>();
	}

	private static final class ChunkEntry {
		final List<SectionEntry> sections;
		long seenEpoch;

		ChunkEntry(List<SectionEntry> sections) {
			this.sections = sections;
		}
	}

	/**
	 * counts is null while the section is pending. countedRevision and countedTick stay -1 until
	 * the first count.
	 */
	private static final class SectionEntry {
		final LevelChunkSection section;
		Map<String, Long> counts;
		long countedRevision = -1L;
		long countedTick = -1L;
		long pendingSince;
		long seenEpoch;
		boolean active = true;
		boolean queued;

		SectionEntry(LevelChunkSection section, long now) {
			this.section = section;
			this.pendingSince = now;
		}
	}
}
