/*
 * Runs island expansion for levels whose generator is an ExpansionChunkGenerator. On level load it
 * opens the expansion journal under the world's data directory and wires the generator: plan
 * cache, aerial plan for root generation 24, void reuse and the saved islands. It then stores a
 * Session that re-queues islands still "reserved". Each level tick lets that session advance its
 * head Job, which loads the island's chunks one at a time to FULL through a PREPARATION ticket and
 * then marks the island ready in the journal. Sessions sit in a static map keyed by level, removed
 * on unload and cleared when the server stops.
 */
package fr.ixrerix.sanctuary.expansion;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.knowledge.structures.StructureCensusService;
import fr.ixrerix.sanctuary.loading.PreloadProgress;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlanner24;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialStore24;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelResource;

public final class ExpansionRuntime {
    /**
     * One Session per laboratory level: filled by the LOAD hook, removed by UNLOAD and emptied by
     * SERVER_STOPPED.
     */
    private static final Map<ServerLevel, Session> SESSIONS = new HashMap<>();
    /**
     * Ticket type used to force each job chunk to load; it is registered under
     * expansion_preparation in register().
     */
    private static final TicketType PREPARATION = new TicketType(0L, 10);

    private ExpansionRuntime() {}

    /**
     * Must run before any laboratory level loads, since the LOAD hook is the only place sessions
     * are created.
     */
    public static void register() {
        Registry.register(BuiltInRegistries.TICKET_TYPE, SanctuaryMod.id("expansion_preparation"), PREPARATION);
        ServerLevelEvents.LOAD.register((server, level) -> {
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            // Levels with any other generator get no session, so session(level) throws
            // laboratory_required for them.
            if (!(generator instanceof ExpansionChunkGenerator expansionGenerator)) {
                return;
            }
            if (level.dimension() != Level.OVERWORLD) {
                throw new IllegalStateException("The expansion laboratory is Overworld only");
            }
            try {
                Path directory = server.getWorldPath(LevelResource.ROOT).resolve("data/" + expansionGenerator.journalDirectory());
                // An already initialized world without its journal directory is refused instead of
                // opening an empty journal; the IOException becomes the IllegalStateException in
                // the catch below.
                if (server.getWorldData().overworldData().isInitialized()
                        && !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Initialized laboratory world is missing its expansion journal directory");
                }
                if (expansionGenerator instanceof SanctuaryChunkGenerator sanctuaryGenerator) {
                    sanctuaryGenerator.attachPlanCache(level);
                }
                // Stays empty unless a new aerial store is created just below; it is passed to the
                // generation 24 journal constructor.
                String initialAerialToken = "";
                // The aerial store is only created when the journal directory does not exist yet,
                // i.e. on a first open; later opens read the plan back through the journal.
                if (expansionGenerator.rootGeneration() == 24 && !Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
                    if (!(expansionGenerator instanceof SanctuaryChunkGenerator sanctuaryGenerator)) {
                        throw new IOException("Aerial world requires the Sanctuary generator");
                    }
                    initialAerialToken = AerialStore24.create(
                            AerialStore24.directory(directory),
                            level.getSeed(),
                            expansionGenerator.initialDiameter(),
                            () -> AerialPlanner24.forWorld(level, sanctuaryGenerator)).token();
                }
                // Generation 24 uses the longer constructor that also carries the aerial token,
                // the ancient expeditions and the expedition revision.
                ExpansionJournal journal = expansionGenerator.rootGeneration() == 24
                        ? new ExpansionJournal(directory, level.getSeed(),
                                expansionGenerator.initialDiameter(),
                                24, initialAerialToken,
                                expansionGenerator.ancientExpeditions(),
                                expansionGenerator.expeditionRevision())
                        : new ExpansionJournal(directory, level.getSeed(),
                                expansionGenerator.initialDiameter(),
                                expansionGenerator.rootGeneration());
                // Installing the journal's aerial plan here, before any session exists, is what
                // lets aerialConflicts filter candidates later.
                if (expansionGenerator.rootGeneration() == 24) {
                    if (!(expansionGenerator instanceof SanctuaryChunkGenerator sanctuaryGenerator)) {
                        throw new IOException("Aerial world requires the Sanctuary generator");
                    }
                    sanctuaryGenerator.setAerialPlan24(journal.aerialPlan24());
                }
                // Void reuse is opened with the saved islands before the generator is initialized
                // with the same list.
                ExpansionVoidReuse.open(level, expansionGenerator, journal.islands());
                expansionGenerator.initialize(level, journal.islands());
                PreloadProgress.stage(server, "spawn");
                // The session is stored only after every step above succeeded; an IOException
                // leaves no session and aborts the load.
                Session session = new Session(level, expansionGenerator, journal);
                SESSIONS.put(level, session);
                // Reservations interrupted by a previous run are queued again; enqueue may still
                // skip one that has a reuse failure or needs a reload.
                for (ExpansionIsland island : journal.islands()) {
                    if (island.status().equals("reserved")) {
                        session.enqueue(island);
                    }
                }
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot safely open the Sanctuary expansion journal", exception);
            }
        });
        // Advances at most one preparation step per level tick.
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            Session session = SESSIONS.get(level);
            if (session != null) {
                session.tick();
            }
        });
        // Only the head job can hold a ticket, so releasing it is enough; void reuse is closed
        // even for levels that had no session.
        ServerLevelEvents.UNLOAD.register((server, level) -> {
            Session session = SESSIONS.remove(level);
            if (session != null) {
                session.releaseTicket();
            }
            ExpansionVoidReuse.close(level);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SESSIONS.clear());
    }

    /**
     * Throws IllegalArgumentException with code laboratory_required when the level has no session.
     */
    public static Session session(ServerLevel level) {
        Session session = SESSIONS.get(level);
        if (session == null) {
            throw new IllegalArgumentException("laboratory_required");
        }
        return session;
    }

    /**
     * Per-level state: the journal holds the island list, jobs is a FIFO where only the head is
     * worked on, and failure keeps the last error text that progress() reports.
     */
    public static final class Session {
        private final ServerLevel level;
        private final ExpansionChunkGenerator generator;
        private final ExpansionJournal journal;
        private final ArrayDeque<Job> jobs = new ArrayDeque<>();
        /**
         * Empty means no recorded failure, and progress() then reports "idle".
         */
        private String failure = "";
        /**
         * Makes the journal failure log and operator message happen once per session, however
         * often the failure is seen.
         */
        private boolean journalUnavailableNotified;

        private Session(ServerLevel level, ExpansionChunkGenerator generator, ExpansionJournal journal) {
            this.level = level;
            this.generator = generator;
            this.journal = journal;
        }

        public List<ExpansionIsland> islands() {
            return journal.islands();
        }

        public Component name(ExpansionIsland island) {
            return AncientExpeditions001.name(island, generator.ancientExpeditions());
        }

        /**
         * Linear search over the journal islands; throws unknown_island when no id matches.
         */
        public ExpansionIsland island(String id) {
            return islands().stream().filter(island -> island.id().equals(id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("unknown_island"));
        }

        /**
         * A running job wins over a recorded failure; for example, head job "north" with index 12
         * of 81 chunks gives "north: 12/81".
         */
        public String progress() {
            Job job = jobs.peek();
            return job == null
                    ? failure.isEmpty() ? "idle" : failure
                    : job.island.id() + ": " + job.index + "/" + job.chunks.size();
        }

        /**
         * Same as the full overload with a minimum distance of 0.
         */
        public ExpansionIsland candidate(String id, String parentId, String direction,
                String climate, int diameter, String relief) {
            return candidate(id, parentId, direction, climate, diameter, relief, 0);
        }

        /**
         * Preview only: returns the first placement candidate free of aerial conflicts without
         * verifying, journaling or queuing it; throws no_free_space when none is left.
         */
        public ExpansionIsland candidate(String id, String parentId, String direction,
                String climate, int diameter, String relief, int minimumDistance) {
            return ExpansionPlacement.candidates(level.getSeed(), islands(), id, parentId,
                            direction, climate, diameter, relief, minimumDistance,
                            generator.ancientExpeditions()).stream()
                    .filter(island -> !aerialConflicts(island))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no_free_space"));
        }

        public ExpansionIsland create(String id, String parent, String direction,
                String climate, int diameter, String relief) throws IOException {
            return create(id, parent, direction, climate, diameter, relief, 0);
        }

        public ExpansionIsland create(String id, String parent, String direction,
                String climate, int diameter, String relief, int minimumDistance) throws IOException {
            // The deadline is taken first so every check below shares one search budget.
            long deadline = ExpansionAdmission.searchDeadline();
            requireHealthyJournal();
            ExpansionPlacement.validateDistance(minimumDistance);
            // Re-creating an existing id is idempotent: identical parameters return the saved
            // island, and any mismatch gives id_conflict. The distance test applies only when
            // minimumDistance is above 0, because && binds tighter than ||, and island(parent)
            // throws unknown_island if the parent is gone.
            Optional<ExpansionIsland> existing = islands().stream().filter(item -> item.id().equals(id)).findFirst();
            if (existing.isPresent()) {
                ExpansionIsland saved = existing.get();
                if (!saved.parent().equals(parent)
                        || !saved.direction().equals(direction)
                        || !saved.climate().equals(climate)
                        || saved.diameter() != diameter
                        || !saved.relief().equals(relief)
                        || minimumDistance > 0
                        && ExpansionPlacement.distanceFromParent(saved, island(parent)) < minimumDistance) {
                    throw new IllegalArgumentException("id_conflict");
                }
                return saved;
            }
            // Caps the journal at 64 islands, counting every saved island.
            if (islands().size() >= 64) {
                throw new IllegalArgumentException("island_limit");
            }
            // Structure census priorities are attached only for root generations 23 and 24; other
            // roots get an empty list.
            List<String> priorities = generator.rootGeneration() == 23
                    || generator.rootGeneration() == 24
                            ? StructureCensusService.priorities(level) : List.of();
            List<ExpansionIsland> candidates = ExpansionPlacement.candidates(
                            level.getSeed(), islands(), id, parent, direction, climate,
                            diameter, relief, minimumDistance,
                            generator.ancientExpeditions())
                    .stream()
                    .filter(value -> !aerialConflicts(value))
                    .map(value -> value.withStructurePriorities(priorities))
                    .toList();
            boolean nativeRefused = false;
            // Candidates are tried in order. OccupiedException moves on to the next one, and
            // NoSuitableStructureException also moves on but makes the final error
            // native_structure_unavailable. Any other exception, including no_ground, ends the
            // whole call.
            for (ExpansionIsland candidate : candidates) {
                ExpansionAdmission.checkDeadline(deadline);
                try {
                    if (candidate.generation() == 23 || candidate.generation() == 24) {
                        ExpansionStructures23.verifyExpansion(level, candidate, deadline);
                    }
                    // A null reuse, from a non-spatial generation or from inspect, means the
                    // candidate is checked by ordinary admission instead of void reuse.
                    ExpansionVoidReuse.Inspection reuse = ExpansionIsland
                            .spatialGeneration(candidate.generation())
                            ? ExpansionVoidReuse.inspect(level, candidate, deadline) : null;
                    if (reuse == null) {
                        ExpansionAdmission.verify(level, candidate, deadline);
                    }
                    if (probe(candidate) == null) {
                        throw new IllegalArgumentException("no_ground");
                    }
                    // A reused candidate gets the token returned by persisting its inspection, and
                    // this happens before the journal commit.
                    ExpansionIsland admitted = reuse == null ? candidate
                            : candidate.withReuseToken(ExpansionVoidReuse.persist(reuse));
                    ArrayList<ExpansionIsland> next = new ArrayList<>(islands());
                    next.add(admitted);
                    if (reuse == null) {
                        // Holder verification runs only for non-reuse candidates, after the new
                        // list is built but before it is committed.
                        ExpansionAdmission.verifyHolders(level, candidate, deadline);
                    }
                    // After the commit the island is recorded; deferred reuse, publishing and
                    // queuing all depend on it being in the journal.
                    commitJournal(next);
                    if (!admitted.reuseToken().isEmpty()) {
                        ExpansionVoidReuse.deferred(level, admitted);
                    }
                    publishActiveIslands();
                    failure = "";
                    // An island that needs a reload is committed but not queued, and progress()
                    // shows "id: reload_required".
                    if (ExpansionVoidReuse.requiresReload(level, admitted.id())) {
                        failure = admitted.id() + ": reload_required";
                    } else {
                        enqueue(admitted);
                    }
                    return admitted;
                } catch (ExpansionAdmission.OccupiedException ignored) {
                    // Occupied area; try the next candidate.
                } catch (ExpansionStructures23.NoSuitableStructureException ignored) {
                    nativeRefused = true;
                } finally {
                    // Runs for every candidate tried, including the one that was admitted and
                    // returned.
                    generator.discardUnpublishedContext(candidate);
                }
            }
            // The deadline is checked once more before exhaustion is reported.
            ExpansionAdmission.checkDeadline(deadline);
            throw new IllegalArgumentException(
                    nativeRefused ? "native_structure_unavailable" : "no_free_space");
        }

        /**
         * Only root generation 24 with a Sanctuary generator has an aerial plan; in every other
         * case nothing conflicts.
         */
        private boolean aerialConflicts(ExpansionIsland island) {
            return generator.rootGeneration() == 24
                    && generator instanceof SanctuaryChunkGenerator sanctuary
                    && sanctuary.aerialPlan24().conflicts(island);
        }

        /**
         * Does nothing for islands that are not reserved. It clears failure before enqueue, which
         * may set it again.
         */
        public void resume(String id) {
            requireHealthyJournal();
            ExpansionIsland island = island(id);
            if (!island.status().equals("reserved")) {
                return;
            }
            if (ExpansionVoidReuse.requiresReload(level, id)) {
                throw new IllegalArgumentException("reload_required");
            }
            failure = "";
            enqueue(island);
        }

        /**
         * A reuse preparation failure is recorded instead of queued, an island awaiting reload is
         * skipped silently, and an id already in the queue is not added twice.
         */
        private void enqueue(ExpansionIsland island) {
            String reusePreparationFailure = ExpansionVoidReuse.failure(level, island.id());
            if (reusePreparationFailure != null) {
                failure = island.id() + ": " + reusePreparationFailure;
                return;
            }
            if (ExpansionVoidReuse.requiresReload(level, island.id())) {
                return;
            }
            if (jobs.stream().noneMatch(job -> job.island.id().equals(island.id()))) {
                jobs.add(new Job(island));
            }
        }

        /**
         * The generator only sees islands that do not wait for a reload.
         */
        private void publishActiveIslands() {
            generator.setIslands(journal.islands().stream()
                    .filter(island -> !ExpansionVoidReuse.requiresReload(level, island.id()))
                    .toList());
        }

        /**
         * An unhealthy journal stops all preparation and rejects the call with
         * journal_unavailable.
         */
        private void requireHealthyJournal() {
            if (!journal.healthy()) {
                stopForJournalFailure(null);
                throw new IllegalStateException("journal_unavailable");
            }
        }

        /**
         * A failed commit that leaves the journal healthy rethrows the IOException to the caller;
         * one that breaks the journal becomes a full stop.
         */
        private void commitJournal(List<ExpansionIsland> next) throws IOException {
            try {
                journal.commit(next);
            } catch (IOException exception) {
                if (!journal.healthy()) {
                    stopForJournalFailure(exception);
                    throw new IllegalStateException("journal_unavailable", exception);
                }
                throw exception;
            }
        }

        /**
         * The ticket is released before jobs is cleared, because releaseTicket reads the head job;
         * the opposite order would leave the chunk ticket in place.
         */
        private void stopForJournalFailure(Throwable cause) {
            releaseTicket();
            jobs.clear();
            failure = "journal_unavailable: reload required";
            if (journalUnavailableNotified) {
                return;
            }
            journalUnavailableNotified = true;
            SanctuaryMod.LOGGER.error("Expansion journal unavailable; all preparation stopped and reload is required", cause);
            for (ServerPlayer player : level.players()) {
                if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                    player.sendSystemMessage(Component.translatable("sanctuary.expansion.journal_unavailable"));
                }
            }
        }

        /**
         * Searches square rings around the center using the generator's base height, so no chunk
         * is loaded. For example, diameter 200 gives stride max(4, 6) = 6, and radius() 100 gives
         * maximumRadius 75, so the rings run 0, 6, …, 72. The first height strictly between 24 and
         * 365 wins, otherwise null.
         */
        public BlockPos probe(ExpansionIsland island) {
            NoiseBasedChunkGenerator delegate = generator.delegate(island);
            RandomState randomState = generator.randomState(island);
            int stride = Math.max(4, island.diameter() / 32);
            int maximumRadius = Math.max(stride, (int) (island.radius() * 0.75D));
            for (int radius = 0; radius <= maximumRadius; radius += stride) {
                for (int x = -radius; x <= radius; x += stride) {
                    for (int z = -radius; z <= radius; z += stride) {
                        // Keeps only points on the current ring's edge (Chebyshev distance equal
                        // to radius); the inner points were tested in earlier rings.
                        if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
                            continue;
                        }
                        int worldX = island.centerX() + x;
                        int worldZ = island.centerZ() + z;
                        int y = delegate.getBaseHeight(worldX, worldZ, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                level, randomState);
                        if (y > 24 && y < 365) {
                            return new BlockPos(worldX, y, worldZ);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Only ready islands qualify. It walks the same rings as probe out to 0.85 of the radius,
         * scans each column down from the heightmap top to y 25 and returns the first safeLanding
         * position, else no_landing.
         */
        public BlockPos landing(String id) {
            ExpansionIsland island = island(id);
            if (!island.status().equals("ready")) {
                throw new IllegalArgumentException("not_ready");
            }
            int stride = Math.max(4, island.diameter() / 32);
            int maximumRadius = (int) (island.radius() * 0.85D);
            for (int radius = 0; radius <= maximumRadius; radius += stride) {
                for (int x = -radius; x <= radius; x += stride) {
                    for (int z = -radius; z <= radius; z += stride) {
                        if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
                            continue;
                        }
                        int worldX = island.centerX() + x;
                        int worldZ = island.centerZ() + z;
                        // Loading the chunk first makes the heightmap read below reflect real
                        // blocks.
                        level.getChunk(worldX >> 4, worldZ >> 4);
                        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, worldX, worldZ);
                        for (int y = top; y > 24; y--) {
                            BlockPos pos = new BlockPos(worldX, y, worldZ);
                            if (safeLanding(level, pos)) {
                                return pos;
                            }
                        }
                    }
                }
            }
            throw new IllegalArgumentException("no_landing");
        }

        /**
         * Only the head job can hold a ticket; nulling it prevents a second removal.
         */
        private void releaseTicket() {
            Job job = jobs.peek();
            if (job != null && job.ticket != null) {
                level.getChunkSource().removeTicketWithRadius(PREPARATION, job.ticket, 0);
                job.ticket = null;
            }
        }

        /**
         * One step of a small state machine: wait for the pending load, confirm the chunk is FULL,
         * release its ticket and advance index, then either finish the island or request the next
         * chunk. At most one chunk is loading at a time.
         */
        private void tick() {
            if (!journal.healthy()) {
                stopForJournalFailure(null);
                return;
            }
            Job job = jobs.peek();
            if (job == null) {
                return;
            }
            try {
                String reusePreparationFailure = ExpansionVoidReuse.failure(level, job.island.id());
                if (reusePreparationFailure != null) {
                    throw new IllegalStateException(reusePreparationFailure);
                }
                if (job.pending != null) {
                    if (!job.pending.isDone()) {
                        return;
                    }
                    // join rethrows a failed load so the catch below handles it.
                    job.pending.join();
                    // getChunkNow returns null unless the chunk is loaded at FULL status.
                    if (level.getChunkSource().getChunkNow(job.ticket.x(), job.ticket.z()) == null) {
                        throw new IllegalStateException("Chunk did not reach FULL");
                    }
                    releaseTicket();
                    job.pending = null;
                    job.index++;
                }
                // Also covers a job with no chunks, which finishes on its first tick.
                if (job.index == job.chunks.size()) {
                    if (!ExpansionVoidReuse.complete(level, job.island)) {
                        throw new IllegalStateException("void_reuse_incomplete");
                    }
                    // Only this island is replaced by its ready copy. The commit happens before
                    // the job is removed, so a commit error leaves the island reserved and able to
                    // resume.
                    List<ExpansionIsland> next = islands().stream()
                            .map(saved -> saved.id().equals(job.island.id()) ? saved.ready() : saved)
                            .toList();
                    commitJournal(next);
                    publishActiveIslands();
                    jobs.remove();
                    SanctuaryMod.LOGGER.info("Expansion {} ready: {} FULL chunks", job.island.id(), job.index);
                    for (ServerPlayer player : level.players()) {
                        if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                            player.sendSystemMessage(Component.translatable("sanctuary.expansion.ready",
                                    job.island.id(), job.index, job.island.id()));
                        }
                    }
                    return;
                }
                // Radius 0 loads just this chunk.
                job.ticket = job.chunks.get(job.index);
                job.pending = level.getChunkSource().addTicketAndLoadWithRadius(PREPARATION, job.ticket, 0);
            } catch (Exception exception) {
                if (!journal.healthy()) {
                    stopForJournalFailure(exception);
                    return;
                }
                releaseTicket();
                failure = job.island.id() + ": " + exception.getMessage();
                jobs.remove();
                SanctuaryMod.LOGGER.error("Expansion preparation stopped; reservation retained for resume: {}", job.island.id(), exception);
            }
        }
    }

    /**
     * The chunk list is fixed at construction, index counts chunks confirmed FULL, and ticket and
     * pending are set together when a load is requested.
     */
    private static final class Job {
        final ExpansionIsland island;
        final List<ChunkPos> chunks = new ArrayList<>();
        int index;
        ChunkPos ticket;
        CompletableFuture<?> pending;

        Job(ExpansionIsland island) {
            this.island = island;
            // A 32-block margin around the terrain radius. For example, centerX 1000 and
            // terrainRadius 100 give radius 132, so chunk X runs from 868 >> 4 = 54 to 1132 >> 4 =
            // 70, which is 17 columns. The arithmetic shift floors negative coordinates correctly.
            int radius = island.terrainRadius() + 32;
            for (int chunkX = (island.centerX() - radius) >> 4; chunkX <= (island.centerX() + radius) >> 4; chunkX++) {
                for (int chunkZ = (island.centerZ() - radius) >> 4; chunkZ <= (island.centerZ() + radius) >> 4; chunkZ++) {
                    // Spatial generations keep only the chunks the island owns; other generations
                    // take the whole square.
                    if (!ExpansionIsland.spatialGeneration(island.generation()) || island.ownsChunk(chunkX, chunkZ)) {
                        chunks.add(new ChunkPos(chunkX, chunkZ));
                    }
                }
            }
        }
    }

    /**
     * Ground must be a full collision block with no fluid and not leaves, magma or cactus, and
     * both the feet and head blocks must be air.
     */
    public static boolean safeLanding(ServerLevel level, BlockPos feet) {
        BlockState ground = level.getBlockState(feet.below());
        return ground.isCollisionShapeFullBlock(level, feet.below()) && ground.getFluidState().isEmpty()
                && !ground.is(BlockTags.LEAVES)
                && !ground.is(Blocks.MAGMA_BLOCK)
                && !ground.is(Blocks.CACTUS)
                && level.getBlockState(feet).isAir() && level.getBlockState(feet.above()).isAir();
    }
}
