/*
 * Stores a player's purchased ranks with the purchase history behind them, and the constructor
 * rejects any record whose replayed history doesn't yield exactly those ranks. Records are
 * immutable: buy, remove and nextCycle copy the history, append or filter events and build a new
 * record, so every change passes the same checks and raises revision. parse upgrades stored JSON
 * from schema 1 through 8 by running each migration block in turn. It then passes the schema 9
 * field names to AtomicJson.fields before Gson builds the record.
 */
package fr.ixrerix.sanctuary.progression;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record ProgressRecord(int schema, int cycle, int revision, int vitality, int hunger, int breath, int mining,
        int building, int inventory, boolean names, boolean atlas, boolean sorting, boolean swimming, boolean lying,
        boolean resting, List<Purchase> history) {
    public record Purchase(String at, String target, int cost) {}
    private static final Gson JSON = new Gson();
    public static final int MAX_EVENTS = 1024;
    /**
     * Skill ranks run 0 to 7 and inventory 0 to 5. Revision can never be below the history size,
     * since every appended event raises it by one.
     */
    public ProgressRecord { if (schema != 9 || cycle < 0 || cycle > 1_000_000 || revision < 0 || vitality < 0 || vitality > 7 || hunger < 0
            || hunger > 7 || breath < 0 || breath > 7 || mining < 0 || mining > 7 || building < 0 || building > 7
            || inventory < 0 || inventory > 5 || history == null || history.size() > MAX_EVENTS
            || revision < history.size()) throw new IllegalArgumentException("Invalid Sanctuary progression schema/ranks");
        history = List.copyOf(history); Map<String, List<Purchase>> owned = replay(history);
        // ranks and keys are parallel arrays, so their order must match; flags count as 0 or 1.
        int[] ranks = { vitality, hunger, breath, mining, building, inventory,
            names ? 1 : 0, atlas ? 1 : 0, sorting ? 1 : 0, swimming ? 1 : 0, lying ? 1 : 0, resting ? 1 : 0 };
        String[] keys = { "vitality", "hunger", "breath", "mining", "building", "inventory", "names", "atlas", "sorting",
            "swimming", "lying", "resting" };
        // Each target's net purchases must equal its rank, and a target absent from the replay
        // counts as zero. For example, vitality 2 with history vitality, vitality,
        // remove_vitality, vitality leaves two purchases and passes.
        for (int i = 0; i < keys.length; i++) if (owned.getOrDefault(keys[i], List.of()).size() != ranks[i])
            throw new IllegalArgumentException("Progression history does not match ranks"); }
    /**
     * Replays events in order into per-target stacks of purchases still owned, throwing at the
     * first event that breaks a rule.
     */
    private static Map<String, List<Purchase>> replay(List<Purchase> events) {
        Map<String, List<Purchase>> owned = new HashMap<>();
        for (Purchase event : events) {
            if (event == null || event.target() == null || event.at() == null || event.cost() < 0
                    || event.cost() > 10_000) throw new IllegalArgumentException("Invalid progression event");
            // Instant.parse throws unless at is an ISO-8601 instant; the 7-character "remove_"
            // prefix is then stripped to find the target.
            java.time.Instant.parse(event.at()); boolean removal = event.target().startsWith("remove_");
            String target = removal ? event.target().substring(7) : event.target();
            // Removals apply only to SKILLS, while purchases may target a skill, an APTITUDES
            // entry or lying.
            if (!SKILLS.contains(target) && (!aptitude(target) || removal))
                throw new IllegalArgumentException("Unknown progression event");
            List<Purchase> purchases = owned.computeIfAbsent(target, k -> new ArrayList<>());
            // A removal pops the latest purchase and must carry its exact cost, so refunds undo
            // purchases last-in first-out at the price paid.
            if (removal) { if (purchases.isEmpty() || purchases.removeLast().cost() != event.cost())
                throw new IllegalArgumentException("Refund differs from last owned purchase"); }
            else { if (purchases.size() >= cap(target)) throw new IllegalArgumentException("Purchase exceeds cap");
                purchases.add(event); }
        }
        return owned;
    }
    /**
     * A new event needs a free history slot and a revision that can grow by one without overflow.
     */
    public boolean canRecord() { return history.size() < MAX_EVENTS && revision < Integer.MAX_VALUE; }
    public boolean canRemove() {
        // Counts the events still needed to fill every skill to its cap and every APTITUDES entry
        // to 1; lying is not counted.
        int missing = SKILLS.stream().mapToInt(s -> cap(s) - rank(s)).sum()
                + APTITUDES.stream().mapToInt(a -> 1 - rank(a)).sum();
        // The extra 2 leaves room for the removal and the purchase replacing it. For example, 980
        // events with 45 missing gives 1027, which exceeds 1024, so removal is refused.
        return canRecord() && history.size() + missing + 2 <= MAX_EVENTS;
    }
    /**
     * Only skills with a rank above 0 refund, at the cost of their last owned purchase; everything
     * else gives -1.
     */
    public int refund(String target) { return SKILLS.contains(target) && rank(target) > 0
            ? replay(history).get(target).getLast().cost() : -1; }
    public ProgressRecord remove(String target) {
        int refund = refund(target); if (refund < 0 || !canRemove()) throw new IllegalArgumentException("No refundable skill purchase");
        ArrayList<Purchase> events = new ArrayList<>(history);
        events.add(new Purchase(Instant.now().toString(), "remove_" + target, refund));
        // The appended removal event and the lowered rank must agree, or the new record's
        // constructor throws.
        return new ProgressRecord(9, cycle, Math.addExact(revision, 1), vitality - (target.equals("vitality") ? 1 : 0),
            hunger - (target.equals("hunger") ? 1 : 0), breath - (target.equals("breath") ? 1 : 0),
            mining - (target.equals("mining") ? 1 : 0),
            building - (target.equals("building") ? 1 : 0),
            inventory - (target.equals("inventory") ? 1 : 0),
            names, atlas, sorting, swimming, lying, resting, events);
    }
    public static final List<String> SKILLS = List.of("vitality", "hunger", "mining", "building", "breath", "inventory");
    public static final List<String> APTITUDES = List.of("names", "atlas", "sorting", "swimming", "resting");
    public static final ProgressRecord INITIAL = new ProgressRecord(9, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false,
        false, false, false, List.of());
    public boolean complete() { return SKILLS.stream().allMatch(s -> rank(s) == cap(s)); }
    public List<String> remaining() { return SKILLS.stream().filter(s -> rank(s) < cap(s)).toList(); }
    public ProgressRecord nextCycle() { if (!complete()) throw new IllegalStateException("Six completed skills required");
        // Revision becomes at least (cycle + 1) * 64 plus the owned APTITUDES; leaving cycle 0 at
        // revision 60 with all five aptitudes gives max(61, 69) = 69. The kept history holds only
        // aptitude events, lying included, so the skill ranks reset to 0 still match.
        return new ProgressRecord(9, cycle + 1,
            java.lang.Math.max(Math.addExact(revision, 1), (cycle + 1) * 64
                + APTITUDES.stream().mapToInt(this::rank).sum()),
            0, 0, 0, 0, 0, 0, names, atlas, sorting, swimming, lying, resting,
            history.stream().filter(p -> aptitude(p.target())).toList()); }
    public int rank(String target) { return switch (target) { case "vitality" -> vitality; case "hunger" -> hunger;
        case "breath" -> breath; case "mining" -> mining; case "building" -> building;
        case "inventory" -> inventory;
        case "names" -> names ? 1 : 0; case "atlas" -> atlas ? 1 : 0; case "sorting" -> sorting ? 1 : 0;
        case "swimming" -> swimming ? 1 : 0; case "lying" -> lying ? 1 : 0; case "resting" -> resting ? 1 : 0;
        default -> -1; }; }
    /**
     * lying always returns -1 here, as do unknown or capped targets. Skills are priced from
     * statCosts at the current rank, so rank 0 reads index 0.
     */
    public int cost(String target, ProgressionConfig config) { if (target.equals("lying")) return -1;
        int rank = rank(target); if (rank < 0 || rank >= cap(target)) return -1;
        return target.equals("names") ? config.namesCost() : target.equals("atlas") ? config.atlasCost()
                : target.equals("sorting") ? config.sortingCost()
                : target.equals("swimming") ? config.swimmingCost()
                : target.equals("lying") ? config.lyingCost()
                : target.equals("resting") ? config.restingCost() : config.statCosts().get(rank); }
    /**
     * cost isn't checked here; the constructor's replay rejects values outside 0 to 10,000.
     */
    public ProgressRecord buy(String target, int cost) { if (!canRecord() || rank(target) < 0
            || rank(target) >= cap(target)) throw new IllegalArgumentException("Unknown or completed progression");
        ArrayList<Purchase> events = new ArrayList<>(history); events.add(new Purchase(Instant.now().toString(), target, cost));
        return new ProgressRecord(9, cycle, Math.addExact(revision, 1), vitality + (target.equals("vitality") ? 1 : 0),
            hunger + (target.equals("hunger") ? 1 : 0), breath + (target.equals("breath") ? 1 : 0),
            mining + (target.equals("mining") ? 1 : 0),
            building + (target.equals("building") ? 1 : 0),
            inventory + (target.equals("inventory") ? 1 : 0),
            names || target.equals("names"), atlas || target.equals("atlas"), sorting || target.equals("sorting"),
            swimming || target.equals("swimming"), lying || target.equals("lying"), resting || target.equals("resting"),
            events);
    }
    /**
     * Unknown targets also get 7, but their rank of -1 keeps them out of buy and cost.
     */
    public static int cap(String target) { return target.equals("inventory") ? 5 : aptitude(target) ? 1 : 7; }
    public int inventoryRows() { return 1 + inventory; }
    private static boolean aptitude(String target) { return target.equals("lying") || APTITUDES.contains(target); }
    /**
     * maxHealth and maxFood range from 6 to 20, and maxAir from 90 to 300.
     */
    public int maxHealth() { return 6 + 2 * vitality; }
    public int maxFood() { return 6 + 2 * hunger; }
    public int maxAir() { return 90 + 30 * breath; }
    public String json() { return JSON.toJson(this); }
    public static ProgressRecord parse(String json) {
        // Each block passes its schema's field names to AtomicJson.fields, bumps the schema and
        // adds the new fields with starting values. Blocks run in sequence, so a schema 1 tree
        // passes through all of them, and the constructor rejects any final schema other than 9.
        JsonElement tree = AtomicJson.parse(json);
        if (tree.isJsonObject() && tree.getAsJsonObject().has("schema")
                && tree.getAsJsonObject().get("schema").getAsInt() == 1) {
            AtomicJson.fields(tree, "schema", "vitality", "hunger", "breath", "names", "history");
            tree.getAsJsonObject().addProperty("schema", 2);
            tree.getAsJsonObject().addProperty("atlas", false);
        }
        if (tree.isJsonObject() && tree.getAsJsonObject().has("schema")
                && tree.getAsJsonObject().get("schema").getAsInt() == 2) {
            AtomicJson.fields(tree, "schema", "vitality", "hunger", "breath", "names", "atlas", "history");
            tree.getAsJsonObject().addProperty("schema", 3);
            tree.getAsJsonObject().addProperty("mining", 0);
        }
        if (tree.isJsonObject() && tree.getAsJsonObject().has("schema")
                && tree.getAsJsonObject().get("schema").getAsInt() == 3) {
            AtomicJson.fields(tree, "schema", "vitality", "hunger", "breath", "mining", "names", "atlas", "history");
            tree.getAsJsonObject().addProperty("schema", 4);
            tree.getAsJsonObject().addProperty("building", 0);
        }
        if (tree.isJsonObject() && tree.getAsJsonObject().has("schema")
                && tree.getAsJsonObject().get("schema").getAsInt() == 4) {
            AtomicJson.fields(tree, "schema", "vitality", "hunger", "breath", "mining", "building", "names", "atlas", "history");
            tree.getAsJsonObject().addProperty("schema", 5);
            tree.getAsJsonObject().addProperty("inventory", 0);
        }
        if (tree.isJsonObject() && tree.getAsJsonObject().has("schema")
                && tree.getAsJsonObject().get("schema").getAsInt() == 5) {
            AtomicJson.fields(tree, "schema", "vitality", "hunger", "breath", "mining", "building", "inventory",
                "names", "atlas", "history");
            tree.getAsJsonObject().addProperty("schema", 6);
            tree.getAsJsonObject().addProperty("cycle", 0);
        }
        if (tree.isJsonObject() && tree.getAsJsonObject().has("schema")
                && tree.getAsJsonObject().get("schema").getAsInt() == 6) {
            AtomicJson.fields(tree, "schema", "cycle", "vitality", "hunger", "breath", "mining", "building",
                "inventory", "names", "atlas", "history");
            JsonArray oldHistory = tree.getAsJsonObject().getAsJsonArray("history");
            // 42 equals the summed caps of the targets that exist at schema 6: five skills at 7,
            // inventory at 5, and names and atlas at 1.
            if (oldHistory.size() > 42)
                throw new IllegalArgumentException("Invalid legacy history length");
            for (JsonElement event : oldHistory)
                if (event.getAsJsonObject().get("target").getAsString().startsWith("remove_"))
                    throw new IllegalArgumentException("Legacy history cannot contain removals");
            tree.getAsJsonObject().addProperty("schema", 7);
            // Revision is derived as cycle * 64 plus the history size, e.g. cycle 2 with 10 events
            // gives 138; the exact math throws on overflow.
            tree.getAsJsonObject().addProperty("revision", Math.addExact(
                Math.multiplyExact(tree.getAsJsonObject().get("cycle").getAsInt(), 64),
                tree.getAsJsonObject().getAsJsonArray("history").size()));
        }
        if (tree.isJsonObject() && tree.getAsJsonObject().has("schema")
                && tree.getAsJsonObject().get("schema").getAsInt() == 7) {
            AtomicJson.fields(tree, "schema", "cycle", "revision", "vitality", "hunger", "breath", "mining",
                "building", "inventory", "names", "atlas", "history");
            tree.getAsJsonObject().addProperty("schema", 8);
            tree.getAsJsonObject().addProperty("sorting", false);
        }
        if (tree.isJsonObject() && tree.getAsJsonObject().has("schema")
                && tree.getAsJsonObject().get("schema").getAsInt() == 8) {
            AtomicJson.fields(tree, "schema", "cycle", "revision", "vitality", "hunger", "breath", "mining",
                "building", "inventory", "names", "atlas", "sorting", "history");
            tree.getAsJsonObject().addProperty("schema", 9);
            tree.getAsJsonObject().addProperty("swimming", false);
            tree.getAsJsonObject().addProperty("lying", false);
            tree.getAsJsonObject().addProperty("resting", false);
        }
        AtomicJson.fields(tree, "schema", "cycle", "revision", "vitality", "hunger", "breath", "mining", "building",
            "inventory", "names", "atlas", "sorting", "swimming", "lying", "resting", "history");
        // The three flags added at schema 9 must be actual JSON booleans.
        for (String aptitude : List.of("swimming", "lying", "resting")) {
        JsonElement value = tree.getAsJsonObject().get(aptitude);
        if (!(value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()))
            throw new IllegalArgumentException("Invalid aptitude flag"); }
        // Each history entry's field names go to AtomicJson.fields before Gson maps it to a
        // Purchase.
        for (JsonElement entry : tree.getAsJsonObject().getAsJsonArray("history"))
            AtomicJson.fields(entry, "at", "target", "cost");
        return Objects.requireNonNull(JSON.fromJson(tree, ProgressRecord.class)); }
}
