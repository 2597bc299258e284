/*
 * Loads recipe collections from JSON data files, indexes them by the items and advancements that
 * unlock them, and grants their recipes to a player's RecipeKnowledge. The index is built lazily
 * once per server instance and kept until clear is called. apply reads the index and records, for
 * each knowledge object, which items and collections it has already handled. It then adds
 * collection ids and recipe ids to the knowledge sets and reports whether anything was added.
 */
package fr.ixrerix.sanctuary.recipes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class RecipeCollections {

    public record Entry(String id, List<String> items, List<String> tags, List<String> advancements,
                        List<String> recipes, List<String> types, boolean operatorOnly) {}

    /**
     * byItem and byAdvancement map a trigger id to the collection ids it unlocks, while byId keeps
     * every entry, operator-only ones included.
     */
    private record Index(List<Entry> entries, Map<String, Entry> byId,
                         Map<String, Set<String>> byItem, Map<String, Set<String>> byAdvancement) {}

    /**
     * Progress of one RecipeKnowledge against one index: the items already looked up and the
     * collections already granted, so repeated apply calls skip them.
     */
    private static final class Applied {

        final Index index;
        final Set<String> items = new HashSet<>();
        final Set<String> taught = new HashSet<>();

        Applied(Index index) {
            this.index = index;
        }
    }

    private static final Map<MinecraftServer, Index> BY_SERVER = new IdentityHashMap<>();
    /**
     * Weak keys let a knowledge object's state go once nothing else holds that object.
     */
    private static final Map<RecipeKnowledge, Applied> APPLIED = new WeakHashMap<>();

    private RecipeCollections() {}

    public static void clear(MinecraftServer server) {
        Index previous = BY_SERVER.remove(server);
        // States built on the dropped index are removed; apply would also replace them, since it
        // compares indexes by identity.
        APPLIED.values().removeIf(a -> a.index == previous);
    }

    public static List<Entry> entries(MinecraftServer server) {
        return index(server).entries;
    }

    private static Index index(MinecraftServer server) {
        // If load throws, nothing is stored and the next call tries again.
        return BY_SERVER.computeIfAbsent(server, RecipeCollections::load);
    }

    private static void add(Map<String, Set<String>> index, String trigger, String collection) {
        index.computeIfAbsent(trigger, k -> new LinkedHashSet<>()).add(collection);
    }

    private static Index load(MinecraftServer server) {
        var byId = new LinkedHashMap<String, Entry>();
        var byItem = new HashMap<String, Set<String>>();
        var byAdv = new HashMap<String, Set<String>>();
        // Maps each recipe id to its recipe type id; the TreeMap keeps the resolved recipe lists
        // sorted by id.
        var recipes = new TreeMap<String, String>();
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            recipes.put(holder.id().identifier().toString(),
                    BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType()).toString());
        }

        Map<Identifier, Resource> resources = server.getResourceManager()
                .listResources("sanctuary_recipe_collections", id -> id.getPath().endsWith(".json"));
        // Files are read in sorted order so entries and trigger sets come out the same on every
        // load.
        for (Identifier id : resources.keySet().stream().sorted().toList()) {
            try (var reader = resources.get(id).openAsReader()) {
                JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                var declared = new HashSet<>(strings(obj, "recipes"));
                declared.addAll(strings(obj, "additional_recipes"));
                var types = new HashSet<>(strings(obj, "recipe_types"));
                // A recipe joins the collection if recipes or additional_recipes lists its id, or
                // if recipe_types holds its type. Declared ids not present on the server are
                // dropped.
                List<String> resolved = recipes.entrySet().stream()
                        .filter(r -> declared.contains(r.getKey()) || types.contains(r.getValue()))
                        .map(Map.Entry::getKey).toList();
                // The id drops the folder prefix and the extension, so the resource
                // ns:sanctuary_recipe_collections/tools.json becomes ns:tools.
                Entry entry = new Entry(
                        id.getNamespace() + ":" + id.getPath().substring("sanctuary_recipe_collections/".length(),
                                id.getPath().length() - ".json".length()),
                        strings(obj, "items"), strings(obj, "item_tags"), strings(obj, "advancements"),
                        resolved, List.copyOf(types),
                        obj.has("operator_only") && obj.get("operator_only").getAsBoolean());
                byId.put(entry.id, entry);
                // Operator-only entries are stored but get no triggers, and apply also refuses
                // them.
                if (entry.operatorOnly) continue;
                for (String item : entry.items) add(byItem, item, entry.id);
                // Tags are expanded into item ids here by testing every registered item, so apply
                // needs only item lookups.
                for (String tag : entry.tags) {
                    TagKey<Item> key = TagKey.create(Registries.ITEM, Identifier.parse(tag));
                    for (Item item : BuiltInRegistries.ITEM) {
                        if (item.builtInRegistryHolder().is(key)) {
                            add(byItem, BuiltInRegistries.ITEM.getKey(item).toString(), entry.id);
                        }
                    }
                }
                for (String advancement : entry.advancements) add(byAdv, advancement, entry.id);
            } catch (Exception error) {
                // Any failure, from bad JSON to an invalid id, aborts the whole load and names the
                // file.
                throw new IllegalArgumentException("Invalid recipe collection " + id, error);
            }
        }
        return new Index(List.copyOf(byId.values()), byId, byItem, byAdv);
    }

    private static List<String> strings(JsonObject obj, String name) {
        // A missing key reads as empty, while an oversized array or any invalid id rejects the
        // file.
        if (!obj.has(name)) return List.of();
        JsonArray arr = obj.getAsJsonArray(name);
        if (arr.size() > RecipeKnowledge.MAX_IDS) throw new IllegalArgumentException("Collection too large");
        List<String> result = new ArrayList<>();
        for (JsonElement element : arr) {
            String id = element.getAsString();
            if (!RecipeKnowledge.validId(id)) throw new IllegalArgumentException(id);
            result.add(id);
        }
        return List.copyOf(result);
    }

    public static boolean apply(ServerPlayer player, RecipeKnowledge data) {
        MinecraftServer server = player.level().getServer();
        Index index = index(server);
        Applied state = APPLIED.get(data);
        // A new state starts when none exists or the server's index was rebuilt.
        if (state == null || state.index != index) {
            state = new Applied(index);
            APPLIED.put(data, state);
        }
        // Collections the player already holds are candidates too, so a fresh state grants their
        // recipes again against the current data.
        var candidates = new LinkedHashSet<String>(data.collections);
        for (String item : data.items) {
            // Only items not yet seen under this state are looked up.
            if (state.items.add(item)) candidates.addAll(index.byItem.getOrDefault(item, Set.of()));
        }
        for (var trigger : index.byAdvancement.entrySet()) {
            // Triggers whose collections are all already held are skipped without checking the
            // advancement.
            if (data.collections.containsAll(trigger.getValue())) continue;
            AdvancementHolder advancement = server.getAdvancements().get(Identifier.parse(trigger.getKey()));
            if (advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone()) {
                candidates.addAll(trigger.getValue());
            }
        }
        boolean changed = false;
        for (String id : candidates) {
            Entry collection = index.byId.get(id);
            // Unknown ids, operator-only entries and collections already granted under this state
            // are skipped.
            if (collection == null || collection.operatorOnly || !state.taught.add(id)) continue;
            // RecipeKnowledge.add refuses invalid ids and stops growing a set at MAX_IDS, so
            // changed is true only when a set actually grew.
            changed |= RecipeKnowledge.add(data.collections, id);
            for (String recipe : collection.recipes) changed |= RecipeKnowledge.add(data.recipes, recipe);
        }
        return changed;
    }
}
