/*
 * Keeps a list of add and remove events for links between stars. The constructor rebuilds the
 * in-memory state by validating and applying every stored event in order: the active edges in
 * insertion order, the levels charged per actor, and every id ever added. Writes go through
 * commit(), which validates against the current state and writes the whole journal through
 * AtomicJson. Only after that write does it apply the event and swap the list, so a failed write
 * leaves memory unchanged. Callers pass the revision (event count) they last saw, and add() and
 * undo() refuse any mismatch as "stale".
 */
package fr.ixrerix.sanctuary.stars;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Append-only journal of constellation link events, persisted as JSON and replayed on load.
 */
public final class ConstellationLedger {
	/**
	 * Levels charged for each added edge; removals refund nothing, because apply() only adds to
	 * paid.
	 */
	public static final int COST = 3;
	public static final int MAX_EDGES = 4096;
	/**
	 * 32 MiB cap, passed to AtomicJson for both reading and writing.
	 */
	private static final int LIMIT = 32 * 1024 * 1024;
	private final Path file;
	private final UUID world;
	/**
	 * The last bytes read or written, handed back to AtomicJson.write on each commit.
	 */
	private byte[] previous;
	private List<Event> events;

	public record Ref(long seed, int index) {
		public Ref {
			// Only indices 0 to 4 are allowed, so at most five stars per seed can be referenced.
			if (index < 0 || index > 4) {
				throw new IllegalArgumentException("Invalid star index");
			}
		}

		public StarGeometry.Point point() {
			// Generates index + 1 points for the seed and takes the last one; for example, index 2
			// generates three points and returns the third.
			return StarGeometry.points(seed, index + 1).get(index);
		}
	}

	public record Edge(UUID id, UUID actor, Ref root, Ref from, Ref to) {
		public Edge {
			Objects.requireNonNull(id);
			Objects.requireNonNull(actor);
			Objects.requireNonNull(root);
			Objects.requireNonNull(from);
			Objects.requireNonNull(to);
			if (from.equals(to)) {
				throw new IllegalArgumentException("Zero-length link");
			}
		}

		/**
		 * Direction does not matter: A to B and B to A are the same link.
		 */
		boolean sameLink(Ref a, Ref b) {
			return from.equals(a) && to.equals(b) || from.equals(b) && to.equals(a);
		}
	}

	public record Event(boolean remove, Edge edge, String at) {
		public Event {
			Objects.requireNonNull(edge);
			// The parse result is discarded; the call only makes a malformed timestamp throw.
			Instant.parse(at);
		}
	}

	private record Data(int schema, UUID skyWorld, List<Event> events) {
	}

	public static final class Refused extends IllegalArgumentException {
		public Refused(String key) {
			super(key);
		}
	}

	/**
	 * Insertion order matters, because last() picks the most recently added surviving edge.
	 */
	private final LinkedHashMap<UUID, Edge> active = new LinkedHashMap<>();
	/**
	 * Cumulative levels charged per actor; addExact throws on overflow instead of wrapping.
	 */
	private final Map<UUID, Integer> paid = new HashMap<>();
	/**
	 * Holds every id ever added, including removed ones, so an id cannot be added twice.
	 */
	private final Set<UUID> ids = new HashSet<>();

	public ConstellationLedger(Path file, UUID skyWorld) throws IOException {
		this.file = file;
		this.world = Objects.requireNonNull(skyWorld);
		previous = AtomicJson.read(file, LIMIT);
		if (previous == null) {
			events = List.of();
			return;
		}
		JsonElement tree = AtomicJson.parse(new String(previous, StandardCharsets.UTF_8));
		// Each nested object is checked with AtomicJson.fields against its expected keys before
		// Gson maps the tree.
		AtomicJson.fields(tree, "schema", "skyWorld", "events");
		for (JsonElement value : tree.getAsJsonObject().getAsJsonArray("events")) {
			AtomicJson.fields(value, "remove", "edge", "at");
			JsonElement edge = value.getAsJsonObject().get("edge");
			AtomicJson.fields(edge, "id", "actor", "root", "from", "to");
			for (String key : List.of("root", "from", "to")) {
				AtomicJson.fields(edge.getAsJsonObject().get(key), "seed", "index");
			}
		}
		Data data = new Gson().fromJson(tree, Data.class);
		// Requires schema 1, the same sky world, a present event list and at most 50,000 events.
		if (data.schema() != 1 || !world.equals(data.skyWorld()) || data.events() == null
				|| data.events().size() > 50_000) {
			throw new IOException("Invalid constellation ledger");
		}
		events = List.copyOf(data.events());
		// Replay uses the same validate() as commit(). Refused extends IllegalArgumentException,
		// so one rule-breaking event escapes this constructor unchecked and the load fails.
		for (Event e : events) {
			validate(e);
			apply(e);
		}
	}

	/**
	 * Counts removals too; each successful commit raises it by exactly one.
	 */
	public int revision() {
		return events.size();
	}

	public List<Edge> edges() {
		return List.copyOf(active.values());
	}

	public int spent(UUID actor) {
		return paid.getOrDefault(actor, 0);
	}

	/**
	 * reduce((a, b) -> b) keeps the last match, which is the newest active edge for this actor and
	 * root.
	 */
	public Edge last(UUID actor, Ref root) {
		return active.values().stream().filter(e -> e.actor.equals(actor) && e.root.equals(root))
				.reduce((a, b) -> b).orElse(null);
	}

	public void add(UUID actor, Ref root, Ref from, Ref to, int revision) throws IOException {
		if (revision != revision()) {
			throw new Refused("stale");
		}
		commit(new Event(false, new Edge(UUID.randomUUID(), actor, root, from, to), Instant.now().toString()));
	}

	public void undo(UUID actor, Ref root, int revision) throws IOException {
		if (revision != revision()) {
			throw new Refused("stale");
		}
		Edge last = last(actor, root);
		if (last == null) {
			throw new Refused("empty");
		}
		commit(new Event(true, last, Instant.now().toString()));
	}

	private void validate(Event event) {
		Edge e = event.edge();
		if (event.remove()) {
			// A removal must match the active edge exactly and be the actor's newest under that
			// root, so undo works last-in-first-out per actor and root.
			if (!e.equals(active.get(e.id())) || !e.equals(last(e.actor(), e.root()))) {
				throw new Refused("invalid");
			}
			return;
		}
		// A reused id is reported as "full" as well.
		if (active.size() >= MAX_EDGES || ids.contains(e.id())) {
			throw new Refused("full");
		}
		List<Edge> own = active.values().stream()
				.filter(v -> v.actor.equals(e.actor) && v.root.equals(e.root)).toList();
		// At most 128 active edges per actor and root.
		if (own.size() >= 128) {
			throw new Refused("full");
		}
		if (own.stream().anyMatch(v -> v.sameLink(e.from, e.to))) {
			throw new Refused("duplicate");
		}
		// A new link must start at the root or at an endpoint of one of the actor's edges under
		// that root; for example, after root to X, the next edge may start at root or at X.
		if (!e.from.equals(e.root) && own.stream()
				.noneMatch(v -> v.from.equals(e.from) || v.to.equals(e.from))) {
			throw new Refused("disconnected");
		}
	}

	private void apply(Event event) {
		Edge e = event.edge();
		if (event.remove()) {
			active.remove(e.id());
		} else {
			ids.add(e.id());
			active.put(e.id(), e);
			paid.merge(e.actor(), COST, Math::addExact);
		}
	}

	private void commit(Event event) throws IOException {
		// The event-count cap is checked before any validation.
		if (events.size() >= 50_000) {
			throw new Refused("full");
		}
		validate(event);
		ArrayList<Event> next = new ArrayList<>(events);
		next.add(event);
		// The file is written before apply(). If the write throws, the maps and the event list
		// stay as they were.
		previous = AtomicJson.write(file, previous, new Gson().toJson(new Data(1, world, next)), LIMIT);
		apply(event);
		events = List.copyOf(next);
	}
}
