/*
 * Keeps a per-server record of which structures and monster rooms the world generator produced,
 * and turns it into reports. Chunk-load and generation hooks feed observations through onServer,
 * which applies them on the server thread to that server's Session. The Session's memory is saved
 * by flush on a tick interval, before saves and at shutdown, and is dropped when the server stops.
 * Readers call snapshot, priorities or aerialSites on the server thread. They get immutable views
 * in which each structure family is counted and marked present, absent, unknown or impossible for
 * an island or dimension. Any failure marks the session failed for good, which empties or
 * neutralises later reports.
 */
package fr.ixrerix.sanctuary.knowledge.structures;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.expansion.ExpansionStructureCatalog23;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialStructures24;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.LevelResource;

public final class StructureCensusService {
    /**
     * One Session per running server, matched by object identity. The map is not synchronized, so
     * every read and write goes through methods that assert or hop to the server thread.
     */
    private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();
    /**
     * Measured in server ticks: flush runs whenever the tick count is a multiple of 600.
     */
    private static final int SAVE_INTERVAL = 600;

    private StructureCensusService() {
    }

    public static void register() {
        // Every loaded chunk is rescanned with flags 5. The generation hooks below pass 1 and 3
        // for the same chunk, and StructureCensusMemory.observe takes the flags unchanged.
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, newlyGenerated) -> observeChunk(level, chunk, 5));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.getTickCount() % SAVE_INTERVAL == 0) {
                flush(server);
            }
        });
        ServerLifecycleEvents.BEFORE_SAVE.register((server, flush, force) -> flush(server));
        ServerLifecycleEvents.SERVER_STOPPING.register(StructureCensusService::flush);
        // Drops the session so the next server starts fresh, reloading from disk with no leftover
        // failure.
        ServerLifecycleEvents.SERVER_STOPPED.register(SERVERS::remove);
        StructureCensusCommands.register();
    }

    public static void observeStarts(ServerLevel level, ChunkAccess chunk) {
        observeChunk(level, chunk, 1);
    }

    public static void observeFeatures(ServerLevel level, ChunkAccess chunk) {
        observeChunk(level, chunk, 3);
    }

    /**
     * May run off the server thread. Only immutable data (the dimension string, keys and a copied
     * list) is captured for the queued task, so later changes to the chunk cannot alter what gets
     * recorded.
     */
    private static void observeChunk(ServerLevel level, ChunkAccess chunk, int flags) {
        try {
            String dimension = level.dimension().identifier().toString();
            Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
            var observations = new ArrayList<StructureCensusMemory.Site>();
            for (Map.Entry<Structure, StructureStart> entry : chunk.getAllStarts().entrySet()) {
                StructureStart start = entry.getValue();
                // Null or invalid starts are skipped, as are structures missing from the registry,
                // so the snapshot holds only starts that have a registry id.
                if (start == null || !start.isValid()) continue;
                Identifier id = registry.getKey(entry.getKey());
                if (id == null) continue;
                List<StructureCensusMemory.Bounds> pieces = new ArrayList<>();
                for (StructurePiece piece : start.getPieces()) {
                    var b = piece.getBoundingBox();
                    pieces.add(new StructureCensusMemory.Bounds(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()));
                }
                // A start is keyed by its start chunk, with y fixed at 0 and the feature flag
                // false. aerialSites builds the same key shape to find observed starts.
                observations.add(new StructureCensusMemory.Site(new StructureCensusMemory.SiteKey(
                        dimension, id.toString(), start.getChunkPos().x(), 0, start.getChunkPos().z(), false), pieces));
            }
            var key = new StructureCensusMemory.ChunkKey(dimension, chunk.getPos().x(), chunk.getPos().z());
            List<StructureCensusMemory.Site> snapshot = List.copyOf(observations);
            // Uses |= so an observation that changes nothing cannot clear a dirty flag set by an
            // earlier observation that has not been saved yet.
            onServer(level.getServer(), session -> session.dirty |= session.memory.observe(key, flags, snapshot));
        } catch (RuntimeException error) {
            reportFailure(level.getServer(), error);
        }
    }

    public static void observeMonsterRoom(WorldGenLevel world, BlockPos origin) {
        ServerLevel level = world.getLevel();
        try {
            var key = new StructureCensusMemory.SiteKey(level.dimension().identifier().toString(),
                    "minecraft:monster_room", origin.getX(), origin.getY(), origin.getZ(), true);
            // A monster room is recorded as a single-block box at its origin. It is keyed by block
            // coordinates with the feature flag true, unlike starts, which use chunk coordinates.
            var site = new StructureCensusMemory.Site(key, List.of(new StructureCensusMemory.Bounds(
                    origin.getX(), origin.getY(), origin.getZ(), origin.getX(), origin.getY(), origin.getZ())));
            onServer(level.getServer(), session -> session.dirty |= session.memory.observeFeature(site));
        } catch (RuntimeException error) {
            reportFailure(level.getServer(), error);
        }
    }

    public static List<String> priorities(ServerLevel level) {
        assertServerThread(level.getServer());
        // Priorities are only given for the overworld, with structures enabled, under an
        // ExpansionChunkGenerator whose root generation is 23 or 24. Every other case returns an
        // empty list.
        if (!level.dimension().equals(net.minecraft.world.level.Level.OVERWORLD)
                || !level.structureManager().shouldGenerateStructures()
                || !(level.getChunkSource().getGenerator() instanceof ExpansionChunkGenerator generator)
                || (generator.rootGeneration() != 23 && generator.rootGeneration() != 24)) return List.of();
        return confirmedPriorities(snapshot(level.getServer()), level.dimension().identifier().toString());
    }

    /**
     * Builds the sorted union of families marked ABSENT in any region of the dimension that is
     * ready and has complete start coverage. It then keeps only overworld catalog families and
     * removes any family with a recorded site anywhere in the dimension. For example, a family
     * absent from one finished island is still dropped if a site of that family was seen on
     * another island.
     */
    public static List<String> confirmedPriorities(View view, String dimension) {
        if (!view.available()) return List.of();
        var absent = new TreeSet<String>();
        for (Region region : view.regions()) {
            if (!region.dimension().equals(dimension) || !region.status().equals("ready")
                    || !region.coverage().startsComplete()) continue;
            region.families().forEach((family, count) -> {
                if (count.presence() == Presence.ABSENT) absent.add(family);
            });
        }
        absent.retainAll(overworldFamilies());
        for (StructureCensusMemory.Site site : view.evidence().sites().values()) {
            if (site.key().dimension().equals(dimension)) absent.remove(family(site.key().id()));
        }
        return List.copyOf(absent);
    }

    /**
     * Builds one Dimension entry for every level, and one Region per island only for levels driven
     * by an ExpansionChunkGenerator. Presence becomes UNKNOWN throughout when the session has
     * failed or the level has structure generation disabled.
     */
    public static View snapshot(MinecraftServer server) {
        assertServerThread(server);
        Session session = current(server);
        var evidence = session.memory.snapshot();
        var regions = new ArrayList<Region>();
        var dimensions = new ArrayList<Dimension>();
        for (ServerLevel level : server.getAllLevels()) {
            String dimension = level.dimension().identifier().toString();
            var observed = evidence.sites().values().stream().filter(site -> site.key().dimension().equals(dimension)).toList();
            int observedChunks = (int) evidence.chunks().keySet().stream().filter(key -> key.dimension().equals(dimension)).count();
            // Dimension totals take the dimension's sites but a zero Coverage and no island.
            // Without an island, compatibility can never return INCOMPATIBLE here.
            dimensions.add(new Dimension(dimension, observedChunks, counts(evidence, observed,
                    new StructureCensusMemory.Coverage(0, 0, 0, 0), session.failed || !level.structureManager().shouldGenerateStructures(),
                    dimension, null)));
            if (!(level.getChunkSource().getGenerator() instanceof ExpansionChunkGenerator generator)) continue;
            for (ExpansionIsland island : generator.source().islands()) {
                var scope = scope(dimension, island);
                var coverage = evidence.coverage(scope);
                var sites = evidence.inChunks(Set.copyOf(scope));
                regions.add(new Region(dimension, island.id(), island.generation(), island.status(), coverage,
                        counts(evidence, sites, coverage, session.failed || !level.structureManager().shouldGenerateStructures(), dimension, island)));
            }
        }
        return new View(!session.failed, session.dirty, evidence, regions, dimensions);
    }

    /**
     * The families listed are the catalog families, plus monster_room, plus the family of each
     * given site, so uncatalogued structures still appear, keyed by their raw id. Presence is
     * decided in this order: UNKNOWN if unknown is set, then PRESENT if at least one site is
     * accepted, then any compatibility verdict, then ABSENT if coverage is complete, otherwise
     * UNKNOWN.
     */
    private static Map<String, FamilyCount> counts(StructureCensusMemory.Snapshot evidence,
            List<StructureCensusMemory.Site> sites, StructureCensusMemory.Coverage coverage,
            boolean unknown, String dimension, ExpansionIsland island) {
        var result = new TreeMap<String, FamilyCount>();
        var families = new TreeSet<String>(ExpansionStructureCatalog23.entries().stream().map(ExpansionStructureCatalog23.Entry::family).toList());
        families.add("monster_room");
        for (StructureCensusMemory.Site site : sites) families.add(family(site.key().id()));
        for (String family : families) {
            int accepted = 0;
            int generated = 0;
            for (StructureCensusMemory.Site site : sites) {
                if (!family(site.key().id()).equals(family)) continue;
                accepted++;
                if (evidence.generated(site)) generated++;
            }
            // Monster rooms are features rather than structure starts, so their absence depends on
            // feature coverage instead of start coverage.
            boolean complete = family.equals("monster_room") ? coverage.featuresComplete() : coverage.startsComplete();
            Presence incompatible = compatibility(family, dimension, island);
            Presence presence = unknown ? Presence.UNKNOWN
                    : accepted > 0 ? Presence.PRESENT : incompatible != null ? incompatible
                    : complete ? Presence.ABSENT : Presence.UNKNOWN;
            result.put(family, new FamilyCount(accepted, generated, presence));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns null when the family has no catalog entry, for example monster_room or a raw id. It
     * returns OTHER_DIMENSION when none of the family's entries can appear in this dimension;
     * CAVERNS_ONLY entries never match. It returns INCOMPATIBLE when a generation 23 or 24 island
     * that is not ocean relief faces a family whose matching entries are all ocean habitat.
     * Otherwise it returns null.
     */
    private static Presence compatibility(String family, String dimension, ExpansionIsland island) {
        var entries = ExpansionStructureCatalog23.entries().stream().filter(entry -> entry.family().equals(family)).toList();
        if (entries.isEmpty()) return null;
        var matching = entries.stream().filter(entry -> switch (entry.availability()) {
            case OVERWORLD -> dimension.equals("minecraft:overworld");
            case NETHER_ONLY -> dimension.equals("minecraft:the_nether");
            case END_ONLY -> dimension.equals("minecraft:the_end");
            case CAVERNS_ONLY -> false;
        }).toList();
        if (matching.isEmpty()) return Presence.OTHER_DIMENSION;
        if (island != null && (island.generation() == 23 || island.generation() == 24) && !island.relief().equals("ocean")
                && matching.stream().allMatch(entry -> entry.habitat() == ExpansionStructureCatalog23.Habitat.OCEAN)) {
            return Presence.INCOMPATIBLE;
        }
        return null;
    }

    /**
     * Distinct and sorted families whose catalog availability is OVERWORLD. confirmedPriorities
     * uses this list to filter its result.
     */
    private static List<String> overworldFamilies() {
        return ExpansionStructureCatalog23.entries().stream()
                .filter(entry -> entry.availability() == ExpansionStructureCatalog23.Availability.OVERWORLD)
                .map(ExpansionStructureCatalog23.Entry::family).distinct().sorted().toList();
    }

    /**
     * Maps a structure id to its catalog family using the first matching entry. Ids outside the
     * catalog map to themselves, so "mod:foo" yields "mod:foo".
     */
    public static String family(String id) {
        if (id.equals("minecraft:monster_room")) return "monster_room";
        return ExpansionStructureCatalog23.entries().stream().filter(entry -> entry.id().equals(id))
                .map(ExpansionStructureCatalog23.Entry::family).findFirst().orElse(id);
    }

    public static List<AerialSite> aerialSites(ServerLevel level) {
        assertServerThread(level.getServer());
        // Aerial reports need a SanctuaryChunkGenerator at root generation 24 in the overworld
        // with structures enabled; otherwise the list is empty.
        if (!level.dimension().equals(net.minecraft.world.level.Level.OVERWORLD)
                || !level.structureManager().shouldGenerateStructures()
                || !(level.getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator generator)
                || generator.rootGeneration() != 24) return List.of();
        Session session = current(level.getServer());
        var evidence = session.memory.snapshot();
        String dimension = level.dimension().identifier().toString();
        var result = new ArrayList<AerialSite>();
        for (var site : generator.aerialPlan24().sites()) {
            String structure = AerialStructures24.structureId(site);
            var scope = site.claimedChunks().stream()
                    .map(chunk -> new StructureCensusMemory.ChunkKey(dimension, chunk.x(), chunk.z())).toList();
            var coverage = evidence.coverage(scope);
            var key = new StructureCensusMemory.SiteKey(dimension, structure, site.startChunkX(), 0,
                    site.startChunkZ(), false);
            var observed = evidence.sites().get(key);
            // UNKNOWN after a failure. Otherwise a recorded start is GENERATED or ACCEPTED
            // depending on the evidence. With no record, a site is MISSING once all its claimed
            // chunks have complete start coverage, and PLANNED until then.
            AerialStatus status = session.failed ? AerialStatus.UNKNOWN : observed != null
                    ? evidence.generated(observed) ? AerialStatus.GENERATED : AerialStatus.ACCEPTED
                    : coverage.startsComplete() ? AerialStatus.MISSING : AerialStatus.PLANNED;
            result.add(new AerialSite(site.id(), structure, dimension, coverage, status));
        }
        return List.copyOf(result);
    }

    /**
     * Scans the square of chunks spanning the island's terrain radius plus 32 blocks, then keeps
     * the chunks the island owns. floorDiv rounds negative coordinates downward: with centerX 0
     * and radius 96, x runs from floorDiv(-96,16) = -6 to 6.
     */
    public static List<StructureCensusMemory.ChunkKey> scope(String dimension, ExpansionIsland island) {
        int radius = island.terrainRadius() + 32;
        var result = new ArrayList<StructureCensusMemory.ChunkKey>();
        for (int x = Math.floorDiv(island.centerX() - radius, 16); x <= Math.floorDiv(island.centerX() + radius, 16); x++) {
            for (int z = Math.floorDiv(island.centerZ() - radius, 16); z <= Math.floorDiv(island.centerZ() + radius, 16); z++) {
                if (island.ownsChunk(x, z)) result.add(new StructureCensusMemory.ChunkKey(dimension, x, z));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Runs the observation immediately on the server thread, or queues it there from worker
     * threads. A failed session ignores new observations, and a runtime error thrown by the
     * observation marks the session failed.
     */
    private static void onServer(MinecraftServer server, Consumer<Session> observation) {
        Runnable task = () -> {
            Session session = current(server);
            if (session.failed) return;
            try {
                observation.accept(session);
            } catch (RuntimeException error) {
                fail(session, error);
            }
        };
        if (server.isSameThread()) task.run();
        else server.execute(task);
    }

    private static void reportFailure(MinecraftServer server, Exception error) {
        // Routed to the server thread like observations, because current and fail touch the
        // unsynchronized map and the Session.
        Runnable task = () -> fail(current(server), error);
        if (server.isSameThread()) task.run();
        else server.execute(task);
    }

    /**
     * Uses get rather than current so that flushing never creates or loads a session for a server
     * that has recorded nothing.
     */
    public static void flush(MinecraftServer server) {
        assertServerThread(server);
        Session session = SERVERS.get(server);
        if (session == null || session.failed || !session.dirty) return;
        try {
            session.store.save(session.memory.snapshot());
            // The dirty flag is cleared only after save returns. A failed save leaves it set and
            // marks the session failed, which stops any later save attempts.
            session.dirty = false;
        } catch (IOException | RuntimeException error) {
            fail(session, error);
        }
    }

    /**
     * Creates the session lazily on first use, with a store under the world's
     * data/sanctuary-structures folder tied to the world seed.
     */
    private static Session current(MinecraftServer server) {
        assertServerThread(server);
        Session found = SERVERS.get(server);
        if (found != null) return found;
        var store = new StructureCensusStore(
                server.getWorldPath(LevelResource.ROOT).resolve("data/sanctuary-structures"),
                server.getWorldGenSettings().options().seed());
        var session = new Session(store);
        // The session is stored before loading, so a failed load leaves a failed session with
        // empty memory and is not retried on each call.
        SERVERS.put(server, session);
        try {
            session.memory = new StructureCensusMemory(store.load());
        } catch (IOException | RuntimeException error) {
            fail(session, error);
        }
        return session;
    }

    /**
     * Logs only the first failure. The failed flag then stays set until SERVER_STOPPED removes the
     * session.
     */
    private static void fail(Session session, Exception error) {
        if (!session.failed) {
            SanctuaryMod.LOGGER.error("Structure census unavailable; priorities remain neutral and existing evidence is preserved at {}", session.store.path(), error);
        }
        session.failed = true;
    }

    private static void assertServerThread(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("Structure census must run on the server thread");
    }

    /**
     * Mutable state for one server. It is read and written only on the server thread, through
     * current, onServer, reportFailure and flush.
     */
    private static final class Session {
        final StructureCensusStore store;
        StructureCensusMemory memory = new StructureCensusMemory();
        boolean failed;
        boolean dirty;

        Session(StructureCensusStore store) {
            this.store = store;
        }
    }

    public enum Presence { PRESENT, ABSENT, UNKNOWN, INCOMPATIBLE, OTHER_DIMENSION }
    public enum AerialStatus { PLANNED, ACCEPTED, GENERATED, MISSING, UNKNOWN }
    public record AerialSite(String id, String structure, String dimension,
                             StructureCensusMemory.Coverage coverage, AerialStatus status) {}
    public record FamilyCount(int accepted, int generated, Presence presence) {}
    public record Region(String dimension, String island, int generation, String status,
                         StructureCensusMemory.Coverage coverage, Map<String, FamilyCount> families) {
        public Region {
            families = Map.copyOf(families);
        }
    }
    public record Dimension(String dimension, int observedChunks, Map<String, FamilyCount> families) {
        public Dimension {
            families = Map.copyOf(families);
        }
    }
    /**
     * available is false once the session has failed. unsaved mirrors the dirty flag at the moment
     * the snapshot was taken.
     */
    public record View(boolean available, boolean unsaved, StructureCensusMemory.Snapshot evidence,
                       List<Region> regions, List<Dimension> dimensions) {
        public View {
            regions = List.copyOf(regions);
            dimensions = List.copyOf(dimensions);
        }
    }
}
