/*
 * Lists, sorted, the ids of spawn-egg entity types a player has met, meaning noted in the
 * companion record's comma-separated "seen_mobs" note, killed, or killed by. A note entry may be a
 * bare path for the minecraft namespace or a full id for any namespace. So "zombie" and
 * "minecraft:zombie" both match minecraft:zombie, while a bare path never matches another
 * namespace. Without a record, only the kill statistics count.
 */
package fr.ixrerix.sanctuary.plans;

import fr.ixrerix.sanctuary.companion.CompanionRecord;
import fr.ixrerix.sanctuary.companion.CompanionService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.SpawnEggItem;

public final class StatueDiscoveries {
    public static List<String> known(ServerPlayer player) {
        CompanionRecord record = CompanionService.record(player);
        Set<String> seen = record == null ? Set.of()
                : new HashSet<>(Arrays.asList(record.notes().getOrDefault("seen_mobs", "").split(",")));
        return BuiltInRegistries.ENTITY_TYPE.stream()
                .filter(type -> SpawnEggItem.byId(type).isPresent())
                .filter(type -> {
                    Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                    return id.getNamespace().equals("minecraft") && seen.contains(id.getPath())
                            || seen.contains(id.toString())
                            || player.getStats().getValue(Stats.ENTITY_KILLED, type) > 0
                            || player.getStats().getValue(Stats.ENTITY_KILLED_BY, type) > 0;
                })
                .map(type -> BuiltInRegistries.ENTITY_TYPE.getKey(type).toString())
                .sorted()
                .toList();
    }

    private StatueDiscoveries() {
    }
}
