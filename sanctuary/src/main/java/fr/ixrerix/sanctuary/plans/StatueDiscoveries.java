/*
 * Lists the entity types a player has met and guards statue models by them. known() keeps only
 * types that have a spawn egg and admits one if the player's companion notes name it under
 * "seen_mobs", or the player has killed it or been killed by it. Models maps each hashed model id
 * back to its entity id, so allowedModel() can turn a requested model into an entity and test it
 * against that list.
 */
package fr.ixrerix.sanctuary.plans;

import fr.ixrerix.sanctuary.companion.CompanionRecord;
import fr.ixrerix.sanctuary.companion.CompanionService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.SpawnEggItem;

public final class StatueDiscoveries {
    public static List<String> known(ServerPlayer player) {
        CompanionRecord record = CompanionService.record(player);
        // A player with no companion record starts from an empty set, so only kill statistics
        // count. Otherwise the notes value is split on commas, and each entry may be a bare path
        // or a full namespaced id.
        Set<String> seen = record == null ? Set.of() : new HashSet<>(Arrays.asList(record.notes().getOrDefault("seen_mobs", "").split(",")));
        return BuiltInRegistries.ENTITY_TYPE.stream().filter(type -> SpawnEggItem.byId(type).isPresent()).filter(type -> {
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // A bare path matches only in the "minecraft" namespace, so "pig" admits
            // "minecraft:pig" but not a modded "other:pig", which needs its full id. The result is
            // sorted full ids such as "minecraft:pig".
            return id.getNamespace().equals("minecraft") && seen.contains(id.getPath())
                    || seen.contains(id.toString()) || player.getStats().getValue(Stats.ENTITY_KILLED, type) > 0 || player.getStats().getValue(Stats.ENTITY_KILLED_BY, type) > 0;
        }).map(type -> BuiltInRegistries.ENTITY_TYPE.getKey(type).toString()).sorted().toList();
    }

    // Model ids are hashed so the entity they depict is not readable from the id itself.
    public static String modelId(String entityId) {
        try {
            // The entity id gets the "sanctuary:statue/" prefix and is hashed with SHA-256, then
            // written as 64 lowercase hex digits, so "minecraft:pig" becomes "sanctuary:model/"
            // followed by 64 hex characters.
            return "sanctuary:model/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(("sanctuary:statue/" + entityId).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch cannot run.
            throw new AssertionError(impossible);
        }
    }

    /**
     * As a holder class, the map is built on first use of allowedModel(), not when
     * StatueDiscoveries loads. A duplicate hash would make toUnmodifiableMap throw.
     */
    private static final class Models {
        static final Map<String, String> IDS = BuiltInRegistries.ENTITY_TYPE.stream()
                .filter(t -> SpawnEggItem.byId(t).isPresent())
                .map(t -> BuiltInRegistries.ENTITY_TYPE.getKey(t).toString())
                .collect(Collectors.toUnmodifiableMap(StatueDiscoveries::modelId, id -> id));
    }

    public static boolean allowedModel(String model, List<String> known) {
        // A model missing from the map, meaning any id not made by modelId for a spawn-egg entity,
        // returns null and is allowed. A mapped model needs its full entity id in the list from
        // known().
        String entity = Models.IDS.get(model);
        return entity == null || known.contains(entity);
    }

    private StatueDiscoveries() {
    }
}
