/*
 * Converts village, mine, temple and ruin plans to and from native structure start tags held as
 * strings, together with their prepared flags and village diagnostics. snapshot saves each start
 * with createTag. Snapshot.restore parses them back and throws on an oversized list, an unparsable
 * or invalid start, or a start whose re-saved tag differs from the stored one, so it never returns
 * a partial Plans.
 */
package fr.ixrerix.sanctuary.loading;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.ixrerix.sanctuary.expansion.ExpansionStructures23;
import fr.ixrerix.sanctuary.worldgen.underground306.Village306;
import fr.ixrerix.sanctuary.worldgen.underground306.VillageCavern306;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * Saves and restores village, expansion and ruin plans as native structure tags, verifying that
 * each restored start round-trips to the same tag.
 */
public final class NativePlanCache {
    private NativePlanCache() {}

    public record Plans(Village306.Plan village, List<ExpansionStructures23.Accepted> mines,
                        List<ExpansionStructures23.Accepted> temples, List<StructureStart> ruins,
                        boolean villagePrepared, boolean minesPrepared, boolean templesPrepared,
                        boolean ruinsPrepared) {}

    /** Plans stored as native structure tag strings. */
    public record Snapshot(String village, Map<String, Integer> diagnostics, List<String> mines,
                           List<String> temples, List<String> ruins,
                           boolean villagePrepared, boolean minesPrepared, boolean templesPrepared,
                           boolean ruinsPrepared) {
        public Plans restore(ServerLevel level) {
            // Each list is capped at 4096 entries before any parsing.
            if (mines.size() > 4096 || temples.size() > 4096 || ruins.size() > 4096)
                throw new IllegalArgumentException("Native plan cache budget exceeded");
            var villageStart = load(level, village);
            // A restored village must contain a VillageCavern306 piece or orElseThrow fails the
            // restore; without a village start the cavern is null too.
            var cavern = villageStart == null ? null : villageStart.getPieces().stream()
                    .filter(VillageCavern306.class::isInstance).map(VillageCavern306.class::cast)
                    .findFirst().orElseThrow();
            // Map.copyOf rejects null keys or values in the diagnostics, and every ruin entry must
            // load to a non-null start.
            return new Plans(new Village306.Plan(villageStart, cavern, Map.copyOf(diagnostics)),
                    mines.stream().map(text -> accepted(level, text)).toList(),
                    temples.stream().map(text -> accepted(level, text)).toList(),
                    ruins.stream().map(text -> Objects.requireNonNull(load(level, text))).toList(),
                    villagePrepared, minesPrepared, templesPrepared, ruinsPrepared);
        }
    }

    /**
     * A null village start is stored as a null string, which load turns back into null.
     */
    public static Snapshot snapshot(ServerLevel level, Plans plans) {
        return new Snapshot(save(level, plans.village().start()), plans.village().diagnostics(),
                plans.mines().stream().map(value -> save(level, value.start())).toList(),
                plans.temples().stream().map(value -> save(level, value.start())).toList(),
                plans.ruins().stream().map(value -> save(level, value)).toList(),
                plans.villagePrepared(), plans.minesPrepared(), plans.templesPrepared(),
                plans.ruinsPrepared());
    }

    /**
     * The loaded start's structure is wrapped as a holder from the level's structure registry.
     */
    private static ExpansionStructures23.Accepted accepted(ServerLevel level, String text) {
        StructureStart start = Objects.requireNonNull(load(level, text));
        var structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .wrapAsHolder(start.getStructure());
        return new ExpansionStructures23.Accepted(structure, start);
    }

    private static String save(ServerLevel level, StructureStart start) {
        // The tag is written at the start's own chunk, and its string form is what TagParser reads
        // back in load.
        return start == null ? null : start.createTag(
                StructurePieceSerializationContext.fromLevel(level), start.getChunkPos()).toString();
    }

    /**
     * Walks both tags in sorted key or index order and descends into the first differing child,
     * e.g. giving root.Children[2].BB followed by at most 160 characters of both values. Lists of
     * different lengths and non-container values stop at the current path.
     */
    private static String difference(Tag first, Tag second, String path) {
        if (first instanceof CompoundTag a && second instanceof CompoundTag b) {
            var keys = new TreeSet<>(a.keySet());
            keys.addAll(b.keySet());
            for (var key : keys) if (!Objects.equals(a.get(key), b.get(key)))
                return difference(a.get(key), b.get(key), path + "." + key);
        }
        else if (first instanceof ListTag a && second instanceof ListTag b && a.size() == b.size()) {
            for (int i = 0; i < a.size(); i++) if (!Objects.equals(a.get(i), b.get(i)))
                return difference(a.get(i), b.get(i), path + "[" + i + "]");
        }
        String value = first + " -> " + second;
        return path + " " + value.substring(0, Math.min(160, value.length()));
    }

    /**
     * Parses with the world seed, then requires a valid start and exactly one piece per saved
     * child.
     */
    private static StructureStart load(ServerLevel level, String text) {
        if (text == null) return null;
        try {
            var tag = TagParser.parseCompoundFully(text);
            var context = StructurePieceSerializationContext.fromLevel(level);
            StructureStart start = StructureStart.loadStaticStart(context, tag, level.getSeed());
            if (start == null || !start.isValid()) throw new IllegalArgumentException("Invalid native structure start");
            var children = tag.getListOrEmpty("Children");
            if (children.size() != start.getPieces().size())
                throw new IllegalArgumentException("Native pieces missing after load");
            for (int i = 0; i < children.size(); i++) {
                var piece = start.getPieces().get(i);
                // Jigsaw pieces have their bounding box widened to include the saved BB array, so
                // the re-saved tag can carry the stored bounds.
                if (piece instanceof PoolElementStructurePiece) {
                    var bounds = children.getCompoundOrEmpty(i).getIntArray("BB").orElseThrow();
                    if (bounds.length != 6) throw new IllegalArgumentException("Invalid jigsaw bounds");
                    piece.getBoundingBox().encapsulate(new BoundingBox(
                            bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]));
                }
            }
            // Re-saving must reproduce the parsed tag exactly; otherwise the error reports the
            // structure id and the first difference.
            CompoundTag restored = start.createTag(context, start.getChunkPos());
            if (!tag.equals(restored)) throw new IllegalArgumentException(
                    "Native structure cache did not round-trip: "
                            + tag.getStringOr("id", "unknown") + " " + difference(tag, restored, "root"));
            return start;
        } catch (CommandSyntaxException error) {
            throw new IllegalArgumentException("Invalid native structure cache", error);
        }
    }
}
