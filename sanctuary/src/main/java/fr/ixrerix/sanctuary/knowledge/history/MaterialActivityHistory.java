/*
 * Counts block mining, dropping and placing per UTC day, with one session per running server, fed
 * by block knowledge change events. Counts build up in memory and are written as one JSON file per
 * day on a tick interval, before each world save and when the server stops; a new day first writes
 * the old day's counts. A session starts from that day's saved file, and a load or write failure
 * marks it failed so it neither counts nor overwrites the file. All access must happen on the
 * server thread.
 */
package fr.ixrerix.sanctuary.knowledge.history;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeEvents;
import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Server-wide daily counts of material activity (blocks mined, dropped and placed), one file per
 * UTC day under {@code data/sanctuary-history}. Activity comes from the block knowledge events, so
 * no gameplay hook of its own is needed.
 */
public final class MaterialActivityHistory {
	/**
	 * In server ticks; at the normal 20 ticks a second this is one minute.
	 */
	public static final int SAVE_INTERVAL = 1200;
	private static final int MAX_BYTES = 8 * 1024 * 1024;
	private static final int MAX_ENTRIES = 65_536;
	/**
	 * Keyed by server identity, one session each; the entry is dropped when that server stops.
	 */
	private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();

	/**
	 * recorded is false when the day has neither a file nor any activity; unsaved counts the
	 * activities not yet written to disk.
	 */
	public record Snapshot(boolean recorded, Map<MaterialActivity, Long> counts, long unsaved) {
		public Snapshot {
			counts = Map.copyOf(counts);
		}
	}

	private MaterialActivityHistory() {}

	public static void register() {
		MaterialActivityCommands.register();
		BlockKnowledgeEvents.CHANGED.register((player, knowledge, activity) -> {
			switch (activity) {
				// Other activities are ignored; the lowercased enum name becomes the action, so
				// MINED is stored as mined.
				case MINED, DROPPED, PLACED -> record(player, activity.name().toLowerCase(Locale.ROOT), knowledge.blockId());
				default -> { }
			}
		});
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Runs on ticks that are multiples of SAVE_INTERVAL; flush itself returns early when
			// nothing is unsaved.
			if (server.getTickCount() % SAVE_INTERVAL == 0) flush(server);
		});
		ServerLifecycleEvents.BEFORE_SAVE.register((server, flush, force) -> flush(server));
		ServerLifecycleEvents.SERVER_STOPPING.register(MaterialActivityHistory::flush);
		// Removing the stopped server lets the identity map release it and its session.
		ServerLifecycleEvents.SERVER_STOPPED.register(SERVERS::remove);
	}

	/**
	 * Getting today's session first rolls an old session over, so a past day's file is complete
	 * before it is read. Today is answered from memory, with recorded true once a file existed or
	 * something was counted; other days are read from disk with unsaved 0, and a missing file
	 * gives recorded false.
	 */
	public static Snapshot snapshot(MinecraftServer server, LocalDate day) throws IOException {
		Session session = session(server, LocalDate.now(ZoneOffset.UTC));
		if (day.equals(session.day)) {
			if (session.failed) throw new IOException("Material history unavailable for " + day);
			return new Snapshot(session.previous != null || !session.counts.isEmpty(), session.counts, session.unsaved);
		}
		Day stored = read(path(server, day));
		return new Snapshot(stored.bytes != null, stored.counts, 0);
	}

	private static void record(ServerPlayer player, String action, String materialId) {
		MinecraftServer server = player.level().getServer();
		Session session = session(server, LocalDate.now(ZoneOffset.UTC));
		if (session.failed) return;
		MaterialActivity activity = new MaterialActivity(action, "block", materialId);
		// Past the entry cap new kinds are dropped quietly; known kinds keep counting.
		if (session.counts.size() >= MAX_ENTRIES && !session.counts.containsKey(activity)) return;
		// Adds one, but a count already at Long.MAX_VALUE stays there instead of wrapping
		// negative.
		session.counts.merge(activity, 1L, (left, right) -> left == Long.MAX_VALUE ? left : left + right);
		session.unsaved++;
	}

	public static void flush(MinecraftServer server) {
		Session session = SERVERS.get(server);
		// A failed session is never written, so the file on disk keeps the last good counts.
		if (session == null || session.failed || session.unsaved == 0) return;
		try {
			JsonArray counts = new JsonArray();
			session.counts.forEach((activity, count) -> {
				JsonObject entry = new JsonObject();
				entry.addProperty("action", activity.action());
				entry.addProperty("registry", activity.registry());
				entry.addProperty("material", activity.materialId());
				entry.addProperty("count", count);
				counts.add(entry);
			});
			JsonObject root = new JsonObject();
			root.addProperty("schema", 1);
			root.addProperty("date", session.day.toString());
			root.add("counts", counts);
			// Counts come from a TreeMap, so they are written in action, registry, material order;
			// the returned bytes become previous for the next write.
			session.previous = AtomicJson.write(path(server, session.day), session.previous, root + "\n", MAX_BYTES);
			session.unsaved = 0;
		} catch (IOException | RuntimeException error) {
			// From here on record and flush ignore this session, leaving the last written file
			// untouched.
			session.failed = true;
			SanctuaryMod.LOGGER.error("Cannot save material history for {}; it stays unavailable until restart", session.day, error);
		}
	}

	/** The session of the given UTC day; a new day first saves the previous one. */
	private static Session session(MinecraftServer server, LocalDate today) {
		// The map and sessions are unsynchronized, so any other thread is refused.
		if (!server.isSameThread()) throw new IllegalStateException("Material history must run on the server thread");
		Session session = SERVERS.get(server);
		if (session != null && session.day.equals(today)) return session;
		// The old session is flushed before it is replaced, so a day change writes its last counts
		// to the file named by its own day.
		if (session != null) flush(server);
		session = new Session(today);
		// Stored before loading, so a failed load still leaves this failed session in place and
		// later calls for the same day do not retry.
		SERVERS.put(server, session);
		try {
			// Counting goes on from what an earlier run saved for the same day.
			Day stored = read(path(server, today));
			session.previous = stored.bytes;
			session.counts.putAll(stored.counts);
		} catch (IOException error) {
			session.failed = true;
			SanctuaryMod.LOGGER.error("Cannot load material history for {}; it will not be replaced", today, error);
		}
		return session;
	}

	private static Path path(MinecraftServer server, LocalDate day) {
		return server.getWorldPath(LevelResource.ROOT).resolve("data/sanctuary-history/" + day + ".json");
	}

	private static Day read(Path path) throws IOException {
		byte[] bytes = AtomicJson.read(path, MAX_BYTES);
		Map<MaterialActivity, Long> counts = new TreeMap<>();
		// A missing file is an empty day, marked by null bytes.
		if (bytes == null) return new Day(null, counts);
		try {
			JsonElement tree = AtomicJson.parse(new String(bytes, StandardCharsets.UTF_8));
			AtomicJson.fields(tree, "schema", "date", "counts");
			JsonObject root = tree.getAsJsonObject();
			if (root.get("schema").getAsInt() != 1) throw new IOException("Unknown material history schema");
			for (JsonElement element : root.getAsJsonArray("counts")) {
				AtomicJson.fields(element, "action", "registry", "material", "count");
				JsonObject entry = element.getAsJsonObject();
				long count = entry.get("count").getAsLong();
				// A count below 1 or a second entry for the same activity rejects the whole file;
				// invalid activity strings throw from the MaterialActivity constructor and become
				// an IOException below.
				if (count < 1 || counts.put(new MaterialActivity(entry.get("action").getAsString(),
						entry.get("registry").getAsString(), entry.get("material").getAsString()), count) != null)
					throw new IOException("Invalid material history entry");
			}
		} catch (RuntimeException error) {
			throw new IOException("Invalid material history " + path, error);
		}
		return new Day(bytes, counts);
	}

	private record Day(byte[] bytes, Map<MaterialActivity, Long> counts) {}

	private static final class Session {
		final LocalDate day;
		final Map<MaterialActivity, Long> counts = new TreeMap<>();
		byte[] previous;
		long unsaved;
		boolean failed;

		Session(LocalDate day) {
			this.day = day;
		}
	}
}
