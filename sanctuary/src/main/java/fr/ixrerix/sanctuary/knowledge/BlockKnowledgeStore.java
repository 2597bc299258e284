package fr.ixrerix.sanctuary.knowledge;

import com.google.gson.JsonObject;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** One player's block codex history, stored as {@code <uuid>.json} in the given directory. */
public final class BlockKnowledgeStore {
	/**
	 * 4 MiB, the size cap used for both reading and writing.
	 */
	private static final int MAX_BYTES = 4 * 1024 * 1024;
	private final Path path;
	private final UUID player;
	/** The bytes last read or written, handed to the next atomic write. */
	private byte[] previous;

	public BlockKnowledgeStore(Path directory, UUID player) {
		// The file name is the player's UUID, and load checks it against the stored player field.
		this.path = directory.resolve(player + ".json");
		this.player = player;
	}

	/** A missing file is an empty memory; a damaged file or one of another player fails the load. */
	public BlockKnowledgeMemory load() throws IOException {
		byte[] bytes = AtomicJson.read(path, MAX_BYTES);
		if (bytes == null) {
			// No file means there are no previous bytes to pass to the next write.
			previous = null;
			return new BlockKnowledgeMemory();
		}
		try {
			var tree = AtomicJson.parse(new String(bytes, StandardCharsets.UTF_8));
			AtomicJson.fields(tree, "schema", "player", "blocks");
			JsonObject root = tree.getAsJsonObject();
			// Only schema 1 is accepted, and the file must name this store's player.
			if (root.get("schema").getAsInt() != 1 || !root.get("player").getAsString().equals(player.toString()))
				throw new IOException("Block knowledge identity/schema mismatch");
			Map<String, BlockKnowledgeMemory.Entry> entries = new HashMap<>();
			for (var block : root.getAsJsonObject("blocks").entrySet()) {
				AtomicJson.fields(block.getValue(), "seen", "possessed", "placed");
				JsonObject entry = block.getValue().getAsJsonObject();
				entries.put(block.getKey(), new BlockKnowledgeMemory.Entry(entry.get("seen").getAsBoolean(),
						entry.get("possessed").getAsBoolean(), entry.get("placed").getAsLong()));
			}
			BlockKnowledgeMemory memory = BlockKnowledgeMemory.restored(entries);
			// previous changes only after a full successful parse, so a failed load leaves it as
			// it was.
			previous = bytes;
			return memory;
		} catch (RuntimeException error) {
			// Parse and validation errors are reported as a failed load, like unreadable files.
			throw new IOException("Invalid block knowledge " + path, error);
		}
	}

	public void save(BlockKnowledgeMemory memory) throws IOException {
		JsonObject blocks = new JsonObject();
		// Sorted ids keep the file stable, so an unchanged memory is not rewritten.
		new TreeMap<>(memory.entries()).forEach((id, entry) -> {
			JsonObject value = new JsonObject();
			value.addProperty("seen", entry.seen());
			value.addProperty("possessed", entry.possessed());
			value.addProperty("placed", entry.placed());
			blocks.add(id, value);
		});
		JsonObject root = new JsonObject();
		root.addProperty("schema", 1);
		root.addProperty("player", player.toString());
		root.add("blocks", blocks);
		// Whatever the write returns becomes the previous bytes for the next save.
		previous = AtomicJson.write(path, previous, root + "\n", MAX_BYTES);
	}
}
