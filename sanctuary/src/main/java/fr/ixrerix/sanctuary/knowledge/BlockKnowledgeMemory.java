package fr.ixrerix.sanctuary.knowledge;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/** Server-owned memory of the roles under which each exact block has been identified. */
public final class BlockKnowledgeMemory {
	/**
	 * Lower-case namespace, a colon, then a path that may contain slashes, for example
	 * "minecraft:oak_log".
	 */
	private static final Pattern BLOCK_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
	/**
	 * Shared default for ids with no stored entry; Entry is immutable, so sharing it is harmless.
	 */
	private static final Entry UNKNOWN = new Entry(false, false, 0L);
	private final Map<String, Entry> entries = new HashMap<>();

	/** Restores a previously persisted memory. */
	public static BlockKnowledgeMemory restored(Map<String, Entry> saved) {
		Objects.requireNonNull(saved, "saved");
		var memory = new BlockKnowledgeMemory();
		// Any invalid id or null entry throws and aborts the whole restore, so no partial memory
		// is returned.
		saved.forEach((id, entry) -> {
			requireBlockId(id);
			memory.entries.put(id, Objects.requireNonNull(entry, "entry"));
		});
		return memory;
	}

	/** Records an explicit observation, returning {@code true} only the first time the block is seen. */
	public synchronized boolean recordSeen(String blockId) {
		// Also validates the id, so an invalid id throws before anything changes.
		var previous = this.entry(blockId);
		if (previous.seen()) {
			return false;
		}
		// Rebuilds the immutable entry so the possessed flag and placed count survive.
		this.entries.put(blockId, new Entry(true, previous.possessed(), previous.placed()));
		return true;
	}

	/** Records carried evidence while preserving whether the block had already been seen. */
	public synchronized boolean recordPossessed(String blockId) {
		var previous = this.entry(blockId);
		if (previous.possessed()) {
			return false;
		}
		this.entries.put(blockId, new Entry(previous.seen(), true, previous.placed()));
		return true;
	}

	/** Records one successful placement; the count saturates at {@link Long#MAX_VALUE}. */
	public synchronized void recordPlaced(String blockId) {
		var previous = this.entry(blockId);
		// Saturates instead of wrapping, so the count can never go negative and break the Entry
		// check.
		long placed = previous.placed() == Long.MAX_VALUE ? Long.MAX_VALUE : previous.placed() + 1L;
		this.entries.put(blockId, new Entry(previous.seen(), previous.possessed(), placed));
	}

	/** Returns the current entry without exposing mutable state. */
	public synchronized Entry entry(String blockId) {
		requireBlockId(blockId);
		return this.entries.getOrDefault(blockId, UNKNOWN);
	}

	/** Returns an immutable persistence view. */
	public synchronized Map<String, Entry> entries() {
		// Copies under the lock so callers can iterate without racing later writes.
		return Map.copyOf(this.entries);
	}

	/** Validates a lower-case namespaced block identifier. */
	static void requireBlockId(String blockId) {
		if (blockId == null || !BLOCK_ID.matcher(blockId).matches()) {
			throw new IllegalArgumentException("Invalid namespaced block identifier: " + blockId);
		}
	}

	/** Independently sourced facts about one exact block identifier. */
	public record Entry(boolean seen, boolean possessed, long placed) {
		public Entry {
			if (placed < 0L) {
				throw new IllegalArgumentException("Placed count cannot be negative");
			}
		}
	}
}
