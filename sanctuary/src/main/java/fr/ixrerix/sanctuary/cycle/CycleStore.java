/*
 * Keeps an append-only journal of prestige and faction events in a JSON file and rebuilds account
 * and faction state by replaying every event through the pure reducer `apply`. The constructor
 * reads the file through AtomicJson and accepts schemas 1 to 3. It adds the missing `currency`
 * field to schema 1 events, then replays the whole history. A missing file gets a random world
 * UUID and is written at once at schema 3. `complete` and `act` build one event each and pass it
 * to `commit`. `commit` checks the caller's revision, applies the event to a copy of the index,
 * rewrites the whole journal, and only then swaps in the new state.
 */
package fr.ixrerix.sanctuary.cycle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import fr.ixrerix.sanctuary.progression.AtomicJson;
import fr.ixrerix.sanctuary.progression.ProgressRecord;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Atomically verified persistence + pure reconstruction of the prestige/faction reducer. */
public final class CycleStore {
	/**
	 * Size bound passed to every AtomicJson read and write of the journal.
	 */
	private static final int LIMIT = 16777216;
	private static final Gson JSON = new Gson();
	/**
	 * 7 × 24 × 60 × 60 = 604800 seconds, the lifetime of an invitation counted from the invite
	 * event's timestamp.
	 */
	private static final long INVITATION_SECONDS = 7L * 24L * 60L * 60L;

	/**
	 * One flat shape for every event type: unused fields hold "" or 0, `at` is an
	 * `Instant.toString` value, and `currency` is "charges" or, for faction creation only,
	 * "levels".
	 */
	public record Event(UUID id, String at, String type, UUID actor, String faction, String target, String name, int color, int amount, int capacity, String progress, boolean keepXp, String currency) {}
	/**
	 * Serialized layout of the whole journal file.
	 */
	private record Journal(int schema, long seed, UUID world, List<Event> events) {}
	/**
	 * INITIAL stands in for any actor with no applied completion or spend.
	 */
	public record Account(int prestige, int charges, ProgressRecord recovery, boolean keepXp) { static final Account INITIAL = new Account(0, 0, ProgressRecord.INITIAL, false); }
	/**
	 * The compact constructor copies members and invitations into immutable collections, so Index
	 * copies can share Faction values; invitations map an invited UUID to its expiry instant
	 * string.
	 */
	public record Faction(UUID id, String name, int color, UUID owner, int capacity, Set<UUID> members, Map<UUID, String> invitations, boolean dissolved) { public Faction { members = Set.copyOf(members); invitations = Map.copyOf(invitations); } }
	private static final class Index {
		/**
		 * LinkedHashMap keeps factions in creation order, which `membership` and `factions()`
		 * follow; `ids` collects every applied event id to reject duplicates.
		 */
		final Map<UUID, Account> accounts = new HashMap<>(); final Map<UUID, Faction> factions = new LinkedHashMap<>(); final Set<UUID> ids = new HashSet<>();
		/**
		 * Shallow copy: it shares immutable Account and Faction values, so changes to the copy's
		 * maps leave the original index untouched.
		 */
		Index() { } Index(Index old) { accounts.putAll(old.accounts); factions.putAll(old.factions); ids.addAll(old.ids); }
		Account account(UUID id) { return accounts.getOrDefault(id, Account.INITIAL); }
		Faction membership(UUID id) { return factions.values().stream().filter(f -> !f.dissolved && f.members.contains(id)).findFirst().orElse(null); }
	}
	/**
	 * The key, such as "stale" or "full", is also the exception message.
	 */
	public static final class Refused extends IllegalArgumentException { public final String key; public Refused(String key) { super(key); this.key = key; } }
	private static void require(boolean condition, String key) { if (!condition) throw new Refused(key); }
	private final Path file;
	private final long seed;
	private final UUID world;
	private final Clock clock;
	/**
	 * Bytes last read or written, handed back to AtomicJson.write with the next journal text.
	 */
	private byte[] previous;
	/**
	 * Latches after a failed write; every later commit then throws IOException.
	 */
	private boolean failed;
	private List<Event> events;
	private Index index;

	public CycleStore(Path file, long seed) throws IOException { this(file, seed, Clock.systemUTC()); }
	public CycleStore(Path file, long seed, Clock clock) throws IOException {
		this.file = file; this.seed = seed; this.clock = clock; previous = AtomicJson.read(file, LIMIT);
		if (previous == null) { world = UUID.randomUUID(); events = List.of(); }
		else { JsonElement tree = AtomicJson.parse(new String(previous, StandardCharsets.UTF_8)); AtomicJson.fields(tree, "schema", "seed", "world", "events"); int schema = tree.getAsJsonObject().get("schema").getAsInt(); require(schema >= 1 && schema <= 3, "invalid");
			// Schema 1 events lacked `currency` and receive "charges"; schema 2 "levels" events
			// must have capacity 1, while schema 3 allows 1 or 2 through `apply`.
			for (JsonElement value : tree.getAsJsonObject().getAsJsonArray("events")) { if (schema == 1) { AtomicJson.fields(value, "id", "at", "type", "actor", "faction", "target", "name", "color", "amount", "capacity", "progress", "keepXp"); value.getAsJsonObject().addProperty("currency", "charges"); } else { AtomicJson.fields(value, "id", "at", "type", "actor", "faction", "target", "name", "color", "amount", "capacity", "progress", "keepXp", "currency"); if (schema == 2 && value.getAsJsonObject().get("currency").getAsString().equals("levels")) require(value.getAsJsonObject().get("capacity").getAsInt() == 1, "invalid"); } }
			// A journal written for another seed, or lacking a world or events, is rejected as
			// "invalid".
			Journal journal = JSON.fromJson(tree, Journal.class); require(journal.seed == seed && journal.world != null && journal.events != null, "invalid"); world = journal.world; events = List.copyOf(journal.events); }
		// Replay is all-or-nothing: one refused event aborts construction.
		require(events.size() <= 100000, "full"); index = new Index(); for (Event event : events) apply(index, event);
		// A new store is persisted immediately so its random world UUID survives restarts.
		if (previous == null) previous = AtomicJson.write(file, null, JSON.toJson(new Journal(3, seed, world, events)), LIMIT);
	}
	/**
	 * The event count serves as the revision: a caller that read at 5 while another commit raised
	 * it to 6 gets "stale".
	 */
	public int revision() { return events.size(); }
	public UUID world() { return world; }
	public Account account(UUID id) { return index.account(id); }
	public Faction membership(UUID id) { return index.membership(id); }
	public List<Faction> factions() { return List.copyOf(index.factions.values()); }
	public List<Event> events() { return events; }
	/**
	 * Only create events can carry "levels", so this sums founding costs: two creations at 30
	 * levels each give 60.
	 */
	public int foundingLevels(UUID actor) { return events.stream().filter(e -> e.actor.equals(actor) && e.currency.equals("levels")).mapToInt(Event::amount).sum(); }
	/**
	 * Rejects surrounding whitespace, lengths outside 3..32 UTF-16 units, and control, format or
	 * '§' characters; " Abc" fails because strip changes it.
	 */
	public static boolean validName(String name) { return name != null && name.equals(name.strip()) && name.length() >= 3 && name.length() <= 32 && name.codePoints().noneMatch(c -> Character.isISOControl(c) || Character.getType(c) == Character.FORMAT || c == '§'); }

	public void complete(UUID actor, ProgressRecord progress, int revision, CycleConfig config) throws IOException {
		commit(new Event(UUID.randomUUID(), Instant.now(clock).toString(), "sanctuary:cycle_completed", actor, "", "", "", 0, config.reward(), 0, progress.json(), config.keepXp(), "charges"), revision);
	}
	/**
	 * Only maps the action onto event fields; nearly all validation happens in `apply` during
	 * `commit`.
	 */
	public void act(UUID actor, String action, String subject, String value, int color, int revision, CycleConfig config) throws IOException {
		// Defaults the event's faction to the actor's current one, or "" when the actor has none.
		Faction own = membership(actor); String faction = own == null ? "" : own.id.toString(); String target = ""; String name = ""; int amount = 0; int capacity = 0; int eventColor = 0;
		switch (action) {
			case "create" -> { faction = UUID.randomUUID().toString(); name = value.strip(); amount = config.creationLevels(); capacity = config.initialCapacity(); eventColor = color; }
			// Early check against the configured maximum; `apply` later enforces capacity + 1 and
			// the hard cap of 100.
			case "expand" -> { require(own != null, "not_member"); require(own.capacity < config.maxMembers(), "capacity_max"); amount = config.expansionCost(); capacity = own.capacity + 1; }
			case "accept", "decline" -> faction = subject;
			case "invite", "revoke", "kick", "transfer" -> target = subject;
			case "leave", "dissolve" -> { } default -> throw new Refused("unknown");
		}
		commit(new Event(UUID.randomUUID(), Instant.now(clock).toString(), "sanctuary:faction_" + action, actor, faction, target, name, eventColor, amount, capacity, "", false, action.equals("create") ? "levels" : "charges"), revision);
	}
	private void commit(Event event, int revision) throws IOException {
		// The event is applied to a copy before any write, so a refusal leaves both the file and
		// the in-memory state unchanged.
		if (failed) throw new IOException("Cycle journal failed earlier"); require(revision == revision(), "stale"); require(events.size() < 100000, "full"); Index next = new Index(index); apply(next, event);
		ArrayList<Event> history = new ArrayList<>(events); history.add(event);
		// On failure the index and events stay as before and the store stops accepting commits.
		try { previous = AtomicJson.write(file, previous, JSON.toJson(new Journal(3, seed, world, history)), LIMIT); } catch (IOException | RuntimeException error) { failed = true; throw error; }
		// State is swapped only after the write returned.
		index = next; events = List.copyOf(history);
	}
	/**
	 * Mutates `state` or throws Refused; inside `commit` that state is a throwaway copy.
	 */
	private static void apply(Index state, Event e) {
		// `&&` binds tighter than `||`, so "levels" passes only for faction_create; `ids.add` is
		// false for a repeated event id.
		require(e != null && e.id != null && e.actor != null && e.at != null && e.type != null && e.faction != null && e.target != null && e.name != null && e.progress != null && state.ids.add(e.id), "invalid"); Instant at = Instant.parse(e.at); require("charges".equals(e.currency) || "levels".equals(e.currency) && e.type.equals("sanctuary:faction_create"), "invalid"); require(e.amount >= 0 && e.amount <= 100 && e.color >= 0 && e.color <= 0xffffff, "invalid"); Account account = state.account(e.actor);
		// The completed record must be at the account's prestige cycle and extend its recovery
		// history; prestige 2 with 5 charges and amount 3 becomes prestige 3 with 8 charges, and
		// `addExact` throws on overflow.
		if (e.type.equals("sanctuary:cycle_completed")) { require(e.faction.isEmpty() && e.target.isEmpty() && e.name.isEmpty() && e.color == 0 && e.capacity == 0 && e.amount > 0, "invalid"); ProgressRecord before = ProgressRecord.parse(e.progress); require(before.complete(), "incomplete"); require(before.cycle() == account.prestige, "stale"); require(before.history().containsAll(account.recovery.history()), "invalid"); state.accounts.put(e.actor, new Account(account.prestige + 1, Math.addExact(account.charges, e.amount), before.nextCycle(), e.keepXp)); return; }
		// Only create and expand may carry a positive amount, only create a name or color, and
		// only those two a capacity.
		require(e.progress.isEmpty() && !e.keepXp, "invalid"); UUID factionId = UUID.fromString(e.faction); Faction f = state.factions.get(factionId); boolean create = e.type.equals("sanctuary:faction_create"); boolean expand = e.type.equals("sanctuary:faction_expand"); require(create || expand ? e.amount > 0 : e.amount == 0, "invalid"); require(create || e.name.isEmpty() && e.color == 0, "invalid"); require(create || expand || e.capacity == 0, "invalid");
		// Names clash case-insensitively with live factions only, so a dissolved faction's name is
		// reusable; "levels" creations allow capacity 1–2 and spend no charges here, while
		// "charges" creations allow 2–100.
		if (create) { require(f == null && state.membership(e.actor) == null, "already_member"); require(validName(e.name), "name_invalid"); require(state.factions.values().stream().noneMatch(v -> !v.dissolved && v.name.equalsIgnoreCase(e.name)), "name_taken"); require((e.currency.equals("levels") ? e.capacity >= 1 && e.capacity <= 2 : e.capacity >= 2 && e.capacity <= 100) && e.target.isEmpty(), "invalid"); if (e.currency.equals("charges")) spend(state, e.actor, e.amount); state.factions.put(factionId, new Faction(factionId, e.name, e.color, e.actor, e.capacity, Set.of(e.actor), Map.of(), false)); return; }
		// Working copies; the faction is rebuilt from these at the end.
		require(f != null && !f.dissolved, "missing_faction"); HashSet<UUID> members = new HashSet<>(f.members); HashMap<UUID, String> invitations = new HashMap<>(f.invitations); UUID owner = f.owner; int capacity = f.capacity; boolean dissolved = false; UUID target = e.target.isEmpty() ? null : UUID.fromString(e.target);
		switch (e.type) {
			// Expired invitations (expiry at or before `at`) are pruned first, then the new one
			// expires 604800 seconds later; pending invitations do not reserve places.
			case "sanctuary:faction_invite" -> { require(owner.equals(e.actor), "owner_only"); require(target != null && state.membership(target) == null, "already_member"); require(members.size() < capacity, "capacity_full"); invitations.entrySet().removeIf(v -> !Instant.parse(v.getValue()).isAfter(at)); require(!invitations.containsKey(target), "invited"); require(invitations.size() < 100, "full"); invitations.put(target, at.plusSeconds(INVITATION_SECONDS).toString()); }
			case "sanctuary:faction_revoke" -> { require(owner.equals(e.actor), "owner_only"); require(target != null && invitations.remove(target) != null, "invitation_missing"); }
			// The invitation is keyed by the actor and consumed on both accept and decline;
			// accepting at the exact expiry instant fails because `isAfter` is strict.
			case "sanctuary:faction_accept", "sanctuary:faction_decline" -> { require(target == null, "invalid"); String expires = invitations.remove(e.actor); require(expires != null && Instant.parse(expires).isAfter(at), "invitation_missing"); if (e.type.endsWith("_accept")) { require(state.membership(e.actor) == null, "already_member"); require(members.size() < capacity, "capacity_full"); members.add(e.actor); } }
			// Capacity must grow by exactly one, e.g. 4 to 5, and never past 100, paid from the
			// actor's charges.
			case "sanctuary:faction_expand" -> { require(target == null && members.contains(e.actor), "not_member"); require(e.capacity == capacity + 1 && e.capacity <= 100, "capacity_max"); spend(state, e.actor, e.amount); capacity = e.capacity; }
			// The owner cannot leave and must transfer first.
			case "sanctuary:faction_leave" -> { require(target == null && members.contains(e.actor), "not_member"); require(!owner.equals(e.actor), "transfer_first"); members.remove(e.actor); }
			case "sanctuary:faction_kick" -> { require(owner.equals(e.actor), "owner_only"); require(target != null && !target.equals(owner) && members.remove(target), "not_member"); }
			// A transfer drops all pending invitations.
			case "sanctuary:faction_transfer" -> { require(owner.equals(e.actor), "owner_only"); require(target != null && !target.equals(owner) && members.contains(target), "not_member"); owner = target; invitations.clear(); }
			// The faction stays in the map marked dissolved, with no members, which frees its
			// name.
			case "sanctuary:faction_dissolve" -> { require(target == null && owner.equals(e.actor), "owner_only"); members.clear(); invitations.clear(); dissolved = true; } default -> throw new Refused("unknown");
		}
		state.factions.put(factionId, new Faction(factionId, f.name, f.color, owner, capacity, members, invitations, dissolved));
	}
	/**
	 * 5 charges with cost 3 leave 2; a cost above the balance is refused as "charges_missing".
	 */
	private static void spend(Index state, UUID actor, int cost) { Account a = state.account(actor); require(a.charges >= cost, "charges_missing"); state.accounts.put(actor, new Account(a.prestige, a.charges - cost, a.recovery, a.keepXp)); }
}
