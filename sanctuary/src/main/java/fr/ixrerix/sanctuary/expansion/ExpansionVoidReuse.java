/*
 * Proves that every chunk an expansion island will write is still untouched void, records that
 * proof in a manifest file named by its own digest, and later steers chunk loads so certified
 * chunks are rebuilt from blank ProtoChunks rather than taken from saved data. inspect reads
 * terrain, entity and point-of-interest NBT in batches and checks live server state; persist
 * repeats the inspection and writes the manifest atomically. open loads the manifests of saved
 * islands, re-checks them with preflight and stages originally absent chunks on disk. Per-level
 * State in STATES and the CAPTURE snapshot hold claims, deferred islands, failures and completed
 * chunks; read, loaded and complete consult them while chunks load.
 */
package fr.ixrerix.sanctuary.expansion;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.mixin.ExpansionChunkMapAccessor;
import fr.ixrerix.sanctuary.mixin.ExpansionVoidEntityManagerAccess;
import fr.ixrerix.sanctuary.mixin.ExpansionVoidEntityStorageAccess;
import fr.ixrerix.sanctuary.mixin.ExpansionVoidPoiStorageAccess;
import fr.ixrerix.sanctuary.mixin.ExpansionVoidServerLevelAccess;
import fr.ixrerix.sanctuary.mixin.ExpansionVoidTicksAccess;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiSection;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.LevelTicks;

/** Certifies, installs and consumes exact void chunks for one committed expansion. */
public final class ExpansionVoidReuse {
    /**
     * NBT key holding a manifest token on a chunk; trustedMarker accepts a chunk only when this
     * value equals the expected token.
     */
    public static final String NBT_MARKER = "sanctuary:void_reuse";

    /**
     * Turns certificate lists into manifest JSON in persist, and decodes each certificate entry in
     * loadManifest.
     */
    private static final Gson JSON = new Gson();
    /**
     * Session state per level. Keys are held weakly, so an entry does not by itself keep a level
     * reachable.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();
    /**
     * Copy-on-write snapshot of claimed packed chunk positions per level. open and close replace
     * the whole map with a new immutable copy, so needsOriginal always reads one consistent map
     * through the volatile field.
     */
    private static volatile Map<ServerLevel, Set<Long>> CAPTURE = Map.of();
    /**
     * Chunks handled per round: their storage reads or staged writes are all started before any
     * are awaited, and inspect checks the deadline once per round.
     */
    private static final int BATCH = 64;
    /**
     * Upper bound on owned chunks: positions throws at the 8,001st chunk and loadManifest rejects
     * a manifest with more certificates.
     */
    private static final int MAX_CHUNKS = 8_000;
    /**
     * Largest manifest file readText accepts, in bytes.
     */
    private static final int MAX_MANIFEST_BYTES = 4_000_000;

    private ExpansionVoidReuse() {
    }

    /**
     * Outcome of inspect: its inputs plus one certificate per owned chunk, in positions order.
     * persist re-runs inspect with the same inputs and needs an equal list.
     */
    public record Inspection(ServerLevel level, ExpansionIsland island, long deadline,
                             List<ExpansionVoidCertificate> certificates) {
        public Inspection {
            // The copy stops later changes to the caller's list from altering what persist
            // compares.
            certificates = List.copyOf(certificates);
        }
    }

    /**
     * A validated manifest. token is the digest of the manifest's exact text; island is the
     * identity form, with its reuse token cleared.
     */
    private record Manifest(String token, ExpansionIsland island, List<ExpansionVoidCertificate> certificates) {
    }

    /**
     * Ties one chunk position to the manifest that owns it and the certificate its saved data must
     * still match.
     */
    private record Claim(Manifest manifest, ExpansionVoidCertificate certificate) {
    }

    /**
     * Mutable session for one level, created by open and replaced on each open; used without
     * locking.
     */
    private static final class State {
        /**
         * Loaded manifests by token; add ignores a token already present.
         */
        final Map<String, Manifest> manifests = new HashMap<>();
        /**
         * Claims by packed ChunkPos; add keeps any position from being claimed by two manifests.
         */
        final Map<Long, Claim> claims = new HashMap<>();
        /**
         * Island ids whose saved chunks read keeps as they are. An id is added by deferred() or
         * after a failure, and stays until the next open.
         */
        final Set<String> deferred = new HashSet<>();
        /**
         * Packed positions that loaded() saw as a LevelChunk with the owning manifest's token;
         * complete needs every certified position here.
         */
        final Set<Long> completed = new HashSet<>();
        /**
         * Island id to the first recorded blocking message, written by read's catch block.
         */
        final Map<String, String> failures = new HashMap<>();
    }

    /** Load instructions for a claimed chunk; KEEP leaves the stored chunk untouched. */
    public record LoadDecision(ProtoChunk replacement, String trustedMarker) {
        /**
         * KEEP has no replacement and an empty marker, the same value loaded() treats as no token.
         */
        static final LoadDecision KEEP = new LoadDecision(null, "");
    }

    /**
     * Certifies every owned chunk of an island, or throws. The generator must be an
     * ExpansionChunkGenerator of spatial generation equal to the island's, and the island must not
     * be the origin. Reads go in rounds of BATCH; for 150 owned chunks that is 64, 64 and 22. Each
     * chunk is certified from its live copy if loaded, otherwise from disk, otherwise as absent. A
     * "void_not_pristine" refusal becomes OccupiedException; any other refusal is rethrown as is.
     */
    public static Inspection inspect(ServerLevel level, ExpansionIsland island, long deadline) throws IOException {
        requireServerThread(level);
        if (!(level.getChunkSource().getGenerator() instanceof ExpansionChunkGenerator generator)
                || !ExpansionIsland.spatialGeneration(generator.rootGeneration())
                || island.generation() != generator.rootGeneration() || island.origin()) {
            throw new IOException("Void reuse is restricted to a matching generation-14/15 expansion");
        }
        // With root generation 24 and a SanctuaryChunkGenerator, an island that conflicts with the
        // aerial plan is refused as occupied, not as a plain IOException.
        if (generator.rootGeneration() == 24
                && generator instanceof SanctuaryChunkGenerator sanctuary
                && sanctuary.aerialPlan24().conflicts(island)) {
            throw new ExpansionAdmission.OccupiedException("aerial_reserved: expansion overlaps a permanent initial site");
        }
        List<ChunkPos> positions = positions(island);
        SimpleRegionStorage entityStorage = entityRegion(level);
        SimpleRegionStorage poiStorage = ((ExpansionVoidPoiStorageAccess) level.getPoiManager()).sanctuary$simpleRegionStorage();
        ArrayList<ExpansionVoidCertificate> certificates = new ArrayList<>();
        // Computed once for the whole inspection and handed to each verifyMemory call, so the
        // point-of-interest map is not rescanned for every chunk.
        Set<Long> occupiedPoi = occupiedPoiChunks(level);
        for (int offset = 0; offset < positions.size(); offset += BATCH) {
            ExpansionAdmission.checkDeadline(deadline);
            int end = Math.min(offset + BATCH, positions.size());
            ArrayList<Read> reads = new ArrayList<>();
            for (int i = offset; i < end; i++) {
                ChunkPos pos = positions.get(i);
                // Terrain, entity and point-of-interest reads for one chunk start together; none
                // is awaited until the whole round is in flight.
                reads.add(new Read(pos, level.getChunkSource().chunkMap.read(pos),
                        entityStorage.read(pos), poiStorage.read(pos)));
            }
            // Waits for the whole round. The per-chunk awaits below still throw search_timeout if
            // the deadline has passed, even for completed futures, because await checks time
            // first.
            await(CompletableFuture.allOf(reads.stream().flatMap(read -> Stream.of(
                    read.terrain(), read.entities(), read.poi())).toArray(CompletableFuture[]::new)), deadline);
            // Only the first IOException of the round is kept. The other chunks in the round are
            // still checked, but the exception ends the inspection once the round is done.
            IOException refusal = null;
            for (Read read : reads) {
                Optional<CompoundTag> disk = await(read.terrain(), deadline);
                Optional<CompoundTag> entities = await(read.entities(), deadline);
                Optional<CompoundTag> poi = await(read.poi(), deadline);
                // Any IOException raised in this block, by the in-memory checks, fingerprints or
                // loaded, becomes the round's refusal instead of ending the loop at once.
                try {
                    verifyMemory(level, read.position(), false, occupiedPoi);
                    ExpansionVoidCertificate.entityFingerprint(read.position(), entities, dataVersion());
                    ExpansionVoidCertificate.poiFingerprint(read.position(), poi, dataVersion());
                    // loaded throws a retry error when the chunk is unloading, or when its holder
                    // has no chunk yet.
                    ChunkAccess loaded = loaded(level, read.position());
                    // The saved terrain is fingerprinted even when a live copy exists, so a saved
                    // copy is still put through that call although the certificate comes from
                    // memory.
                    if (disk.isPresent()) {
                        ExpansionVoidCertificate.terrainFingerprint(read.position(), disk.get(), dataVersion());
                    }
                    // A live chunk wins over the saved NBT: it is serialized with
                    // SerializableChunkData, so the certificate covers what the server currently
                    // holds.
                    if (loaded != null) {
                        // An ImposterProtoChunk is unwrapped first; anything that is still not a
                        // LevelChunk is mid-generation and is refused with the retry prefix.
                        if (!(unwrap(loaded) instanceof LevelChunk)) {
                            throw new IOException("void_reuse_retry: chunk generation is in progress at " + read.position());
                        }
                        CompoundTag snapshot = SerializableChunkData.copyOf(level, unwrap(loaded)).write();
                        certificates.add(ExpansionVoidCertificate.certify(read.position(), snapshot,
                                entities, poi, dataVersion()));
                    } else if (disk.isPresent()) {
                        certificates.add(ExpansionVoidCertificate.certify(read.position(), disk.get(),
                                entities, poi, dataVersion()));
                    } else {
                        // Neither loaded nor saved: the certificate records the chunk as absent,
                        // along with its entity and point-of-interest reads.
                        certificates.add(ExpansionVoidCertificate.absent(read.position(), entities, poi, dataVersion()));
                    }
                } catch (IOException error) {
                    if (refusal == null) {
                        refusal = error;
                    }
                }
            }
            if (refusal != null) {
                // Only the "void_not_pristine" prefix maps to OccupiedException;
                // "void_reuse_retry", "search_timeout" and other messages stay plain IOExceptions.
                if (refusal.getMessage().startsWith("void_not_pristine")) {
                    throw new ExpansionAdmission.OccupiedException(refusal.getMessage());
                }
                throw refusal;
            }
        }
        // Catches a deadline that ran out while the last round was being checked.
        ExpansionAdmission.checkDeadline(deadline);
        return new Inspection(level, island, deadline, certificates);
    }

    /**
     * Commits an inspection by re-running it and requiring equal certificates. It then writes a
     * manifest whose key set matches the one loadManifest demands, and returns its digest as the
     * token. An existing file with the same token must hold exactly the same text, so committing
     * twice is idempotent. The file goes to data/<journalDirectory>/void-reuse/<token>.json.
     */
    public static String persist(Inspection inspection) throws IOException {
        Inspection verified = inspect(inspection.level(), inspection.island(), inspection.deadline());
        if (!verified.certificates().equals(inspection.certificates())) {
            throw new IOException("void_reuse_retry: inspected chunks changed before commit");
        }
        // All-absent scopes need no manifest and return an empty token; loadManifest would reject
        // such a manifest anyway, because it requires at least one non-absent certificate.
        if (verified.certificates().stream().allMatch(ExpansionVoidCertificate::absent)) {
            return "";
        }
        JsonObject body = new JsonObject();
        body.addProperty("schema", 1);
        body.addProperty("world_seed", inspection.level().getSeed());
        body.addProperty("data_version", dataVersion());
        // The island is stored in identity form because the token is derived from this text and so
        // cannot be part of it; loadManifest compares against identity(island) the same way.
        body.add("island", ExpansionIsland.CODEC.encodeStart(JsonOps.INSTANCE,
                identity(inspection.island())).getOrThrow());
        body.add("certificates", JSON.toJsonTree(inspection.certificates()));
        // The trailing newline is part of the digested text. loadManifest digests the file exactly
        // as read, so the bytes on disk must equal this string.
        String encoded = body + "\n";
        String token = ExpansionVoidCertificate.digest(encoded);
        Path file = manifestPath(inspection.level(), token);
        Files.createDirectories(file.getParent());
        // The same token means the same digest, so a file already here must match byte for byte;
        // anything else is treated as tampering.
        if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            if (!readText(file).equals(encoded)) {
                throw new IOException("Void certificate manifest changed on disk");
            }
            return token;
        }
        // The temporary file is created in the target directory, so the atomic move stays on one
        // filesystem.
        Path temporary = Files.createTempFile(file.getParent(), ".certificate-", ".tmp");
        try {
            try (FileChannel output = FileChannel.open(temporary, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer bytes = StandardCharsets.UTF_8.encode(encoded);
                // A single channel write may consume only part of the buffer, so it loops until
                // all bytes are written.
                while (bytes.hasRemaining()) {
                    output.write(bytes);
                }
                // Content and metadata are forced to storage before the rename makes the file
                // visible.
                output.force(true);
            }
            Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
            // Where the separator is not a backslash, the parent directory is opened and forced so
            // the renamed entry itself is flushed.
            if (!file.getFileSystem().getSeparator().equals("\\")) {
                try (FileChannel parent = FileChannel.open(file.getParent(), StandardOpenOption.READ)) {
                    parent.force(true);
                }
            }
            // Reading the file back checks that the visible file holds exactly the encoded text.
            if (!readText(file).equals(encoded)) {
                throw new IOException("Void certificate read-back failed");
            }
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // on failure it removes the leftover file.
            Files.deleteIfExists(temporary);
        }
        return token;
    }

    /**
     * Starts a fresh session for a level. close runs first, and STATES and CAPTURE are only
     * updated at the very end, so an exception anywhere leaves this level with no session; read
     * then returns KEEP for every chunk. Manifests are loaded and claims merged, every manifest is
     * preflighted before anything is staged, and only then is the state published.
     */
    public static void open(ServerLevel level, ExpansionChunkGenerator generator,
                            List<ExpansionIsland> islands) throws IOException {
        requireServerThread(level);
        close(level);
        if (!ExpansionIsland.spatialGeneration(generator.rootGeneration())) {
            // Non-spatial generations end after close, with no session at all.
            return;
        }
        if (generator.rootGeneration() == 24
                && generator instanceof SanctuaryChunkGenerator sanctuary) {
            for (ExpansionIsland island : islands) {
                if (sanctuary.aerialPlan24().conflicts(island)) {
                    throw new IOException("Saved expansion overlaps a permanent aerial site: " + island.id());
                }
            }
        }
        State state = new State();
        for (ExpansionIsland island : islands) {
            if (!island.reuseToken().isEmpty()) {
                // add throws if two saved islands claim the same chunk, which aborts the whole
                // open.
                add(state, loadManifest(level, island));
            }
        }
        // Originally absent claimed chunks are staged on disk as marked EMPTY chunks.
        ArrayList<Claim> absent = new ArrayList<>();
        // All manifests are checked before anything is written, so a failed check stages nothing.
        for (Manifest manifest : state.manifests.values()) {
            absent.addAll(preflight(level, manifest));
        }
        stageAbsent(level, absent);
        STATES.put(level, state);
        HashMap<ServerLevel, Set<Long>> captures = new HashMap<>(CAPTURE);
        // The capture set is an immutable copy taken after every manifest has been merged.
        captures.put(level, Set.copyOf(state.claims.keySet()));
        CAPTURE = Map.copyOf(captures);
    }

    /**
     * Drops the level's session and capture set; calling it with no session open does nothing
     * harmful.
     */
    public static void close(ServerLevel level) {
        STATES.remove(level);
        HashMap<ServerLevel, Set<Long>> captures = new HashMap<>(CAPTURE);
        captures.remove(level);
        CAPTURE = Map.copyOf(captures);
    }

    /** Whether the saved position of this raw chunk is claimed by a void reuse transaction. */
    public static boolean needsOriginal(LevelHeightAccessor height, CompoundTag raw) {
        if (!(height instanceof ServerLevel level)) {
            return false;
        }
        Set<Long> claims = CAPTURE.get(level);
        if (claims == null || claims.isEmpty()) {
            return false;
        }
        Optional<Integer> x = raw.getInt("xPos");
        Optional<Integer> z = raw.getInt("zPos");
        return x.isPresent() && z.isPresent()
                && claims.contains(new ChunkPos(x.get(), z.get()).pack());
    }

    /**
     * Adds a newly committed island to the open session and marks it deferred. read then keeps its
     * unmarked saved chunks and complete reports false, until a later open builds a fresh State.
     * Islands without a token are ignored.
     */
    public static void deferred(ServerLevel level, ExpansionIsland island) throws IOException {
        requireServerThread(level);
        if (island.reuseToken().isEmpty()) {
            return;
        }
        State state = STATES.get(level);
        if (state == null) {
            // A token-bearing island cannot be registered without a session, because its claims
            // would have nowhere to go.
            throw new IOException("Void reuse session is unavailable");
        }
        state.deferred.add(island.id());
        add(state, loadManifest(level, island));
    }

    /**
     * True while the island is deferred in the current session, whether through deferred() or a
     * failure in read.
     */
    public static boolean requiresReload(ServerLevel level, String island) {
        State state = STATES.get(level);
        return state != null && state.deferred.contains(island);
    }

    /**
     * Returns the blocking message recorded by read, or null when there is no session or no
     * failure.
     */
    public static String failure(ServerLevel level, String island) {
        State state = STATES.get(level);
        return state == null ? null : state.failures.get(island);
    }

    /**
     * An island without a token always counts as complete. Otherwise it needs an open session,
     * must be neither deferred nor failed, and needs its manifest loaded with every certificate
     * position in completed.
     */
    public static boolean complete(ServerLevel level, ExpansionIsland island) {
        if (island.reuseToken().isEmpty()) {
            return true;
        }
        State state = STATES.get(level);
        if (state == null || state.deferred.contains(island.id())
                || state.failures.containsKey(island.id())) {
            return false;
        }
        Manifest manifest = state.manifests.get(island.reuseToken());
        return manifest != null && manifest.certificates().stream()
                .allMatch(c -> state.completed.contains(c.position().pack()));
    }

    /**
     * Decides how a claimed chunk's saved NBT is used. The order is: unclaimed → KEEP; missing NBT
     * on a deferred island → KEEP; trusted marker → keep the data but pass the token on; deferred
     * → KEEP; absent certificate without marker → failure; already failed → KEEP. Otherwise the
     * saved chunk is re-certified and, if unchanged, replaced by a blank marked ProtoChunk.
     * Example: a certified non-absent chunk whose entity read now differs gives a different
     * fingerprint, so the island fails and the chunk is kept.
     */
    public static LoadDecision read(ServerLevel level, ChunkPos position, CompoundTag raw) {
        State state = STATES.get(level);
        if (state == null) {
            return LoadDecision.KEEP;
        }
        Claim claim = state.claims.get(position.pack());
        if (claim == null) {
            return LoadDecision.KEEP;
        }
        String island = claim.manifest().island().id();
        // Missing NBT on a deferred island is tolerated; on any other island it reaches the throw
        // below and blocks the island.
        if (raw == null && state.deferred.contains(island)) {
            return LoadDecision.KEEP;
        }
        try {
            // The thread check sits inside the try, so an off-thread call is recorded as an island
            // failure instead of escaping.
            requireServerThread(level);
            if (raw == null) {
                throw new IOException("Original chunk NBT is unavailable");
            }
            // A chunk marked with this manifest's token, either staged EMPTY by open or a
            // replacement saved earlier, is loaded as is and keeps the token.
            if (trustedMarker(level, position, raw, claim.manifest().token())) {
                return new LoadDecision(null, claim.manifest().token());
            }
            if (state.deferred.contains(island)) {
                return LoadDecision.KEEP;
            }
            // open staged every absent-certified chunk with this manifest's marker, so an unmarked
            // one here was written by something else.
            if (claim.certificate().absent()) {
                throw new IOException("An originally absent chunk appeared without its transaction marker");
            }
            // An island that already failed keeps its originals without repeating the storage
            // reads.
            if (state.failures.containsKey(island)) {
                return LoadDecision.KEEP;
            }
            long deadline = ExpansionAdmission.searchDeadline();
            Optional<CompoundTag> entities = await(entityRegion(level).read(position), deadline);
            Optional<CompoundTag> poi = await(((ExpansionVoidPoiStorageAccess) level.getPoiManager())
                    .sanctuary$simpleRegionStorage().read(position), deadline);
            // currentLoad true accepts a finished point-of-interest prefetch, provided it produced
            // no records, and a holder that has no chunk yet.
            verifyMemory(level, position, true);
            // Even while this chunk is loading, a holder that already has a chunk is refused.
            if (loaded(level, position, true) != null) {
                throw new IOException("A live chunk holder must not be replaced");
            }
            ExpansionVoidCertificate freshProof = ExpansionVoidCertificate.certify(position, raw,
                    entities, poi, dataVersion());
            // Any difference in terrain, entity or point-of-interest fingerprint, or in data
            // version, from the manifest's certificate stops the island.
            if (!freshProof.equals(claim.certificate())) {
                throw new IOException("Void certificate no longer matches the saved chunk");
            }
            // A blank chunk with empty upgrade data replaces the saved one, and the marker lets
            // later loads pass it through at the trusted-marker step.
            ProtoChunk replacement = new ProtoChunk(position, UpgradeData.EMPTY, level,
                    level.palettedContainerFactory(), null);
            marker(replacement, claim.manifest().token());
            SanctuaryMod.LOGGER.debug("Rebuilding certified void {} for expansion {} through the native pipeline",
                    position, island);
            return new LoadDecision(replacement, claim.manifest().token());
        } catch (Exception error) {
            String failure = "void_reuse_blocked: " + position + ": " + error.getMessage();
            state.failures.put(island, failure);
            state.deferred.add(island);
            // Drop the failed island from the generator's active islands.
            if (level.getChunkSource().getGenerator() instanceof ExpansionChunkGenerator generator) {
                // The island is dropped from the generator's active list by id; the other islands
                // stay.
                generator.setIslands(generator.source().islands().stream()
                        .filter(i -> !i.id().equals(island)).toList());
            }
            SanctuaryMod.LOGGER.error("Expansion {} stopped; the original chunk is preserved: {}",
                    island, failure);
            return LoadDecision.KEEP;
        }
    }

    /**
     * The token stored on the chunk, read through the ExpansionReuseMarker cast; an
     * ImposterProtoChunk is unwrapped so the marker lives on the wrapped chunk.
     */
    public static String marker(ChunkAccess chunk) {
        return ((ExpansionReuseMarker) unwrap(chunk)).sanctuary$reuseMarker();
    }

    public static void marker(ChunkAccess chunk, String token) {
        ((ExpansionReuseMarker) unwrap(chunk)).sanctuary$reuseMarker(token);
    }

    /**
     * Applies a load decision's token to a chunk. A null or empty token does nothing. Completion
     * is recorded only when the position is claimed by the manifest with this exact token and the
     * unwrapped chunk is already a LevelChunk; a ProtoChunk is marked but not counted.
     */
    public static void loaded(ServerLevel level, ChunkAccess chunk, String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        marker(chunk, token);
        State state = STATES.get(level);
        Claim claim = state == null ? null : state.claims.get(chunk.getPos().pack());
        if (claim != null && claim.manifest().token().equals(token)
                && unwrap(chunk) instanceof LevelChunk) {
            state.completed.add(chunk.getPos().pack());
        }
    }

    /**
     * Re-checks a saved manifest against storage before a session opens and returns the
     * absent-certified chunks that still need staging. Chunks already carrying this token are
     * skipped. For the rest: missing on disk with an absent certificate is queued, missing with a
     * non-absent certificate throws, and present with an absent certificate throws. Each
     * recomputed proof must equal the certificate. The reads share one fixed 120-second deadline.
     */
    private static List<Claim> preflight(ServerLevel level, Manifest manifest) throws IOException {
        ArrayList<Claim> missing = new ArrayList<>();
        Set<Long> occupiedPoi = occupiedPoiChunks(level);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        SimpleRegionStorage entityStorage = entityRegion(level);
        SimpleRegionStorage poiStorage = ((ExpansionVoidPoiStorageAccess) level.getPoiManager()).sanctuary$simpleRegionStorage();
        for (int offset = 0; offset < manifest.certificates().size(); offset += BATCH) {
            ArrayList<Read> reads = new ArrayList<>();
            int end = Math.min(offset + BATCH, manifest.certificates().size());
            for (int i = offset; i < end; i++) {
                ChunkPos pos = manifest.certificates().get(i).position();
                reads.add(new Read(pos, level.getChunkSource().chunkMap.read(pos),
                        entityStorage.read(pos), poiStorage.read(pos)));
            }
            await(CompletableFuture.allOf(reads.stream().flatMap(read -> Stream.of(
                    read.terrain(), read.entities(), read.poi())).toArray(CompletableFuture[]::new)), deadline);
            for (int i = 0; i < reads.size(); i++) {
                Read read = reads.get(i);
                // reads was filled in certificate order from offset, so offset + i finds the
                // matching certificate.
                ExpansionVoidCertificate certificate = manifest.certificates().get(offset + i);
                Optional<CompoundTag> raw = await(read.terrain(), deadline);
                Optional<CompoundTag> entities = await(read.entities(), deadline);
                Optional<CompoundTag> poi = await(read.poi(), deadline);
                // A chunk already marked with this token belongs to the transaction and needs
                // neither memory nor fingerprint checks.
                if (raw.isPresent() && trustedMarker(level, read.position(), raw.get(), manifest.token())) {
                    continue;
                }
                verifyMemory(level, read.position(), false, occupiedPoi);
                // Any live holder, even one whose chunk is fully loaded, stops the session from
                // opening.
                if (loaded(level, read.position()) != null) {
                    throw new IOException("Reload has a live uncertified holder at " + read.position());
                }
                ExpansionVoidCertificate proof;
                if (raw.isEmpty()) {
                    if (!certificate.absent()) {
                        throw new IOException("Certified saved void disappeared at " + read.position());
                    }
                    proof = ExpansionVoidCertificate.absent(read.position(), entities, poi, dataVersion());
                    missing.add(new Claim(manifest, certificate));
                } else {
                    if (certificate.absent()) {
                        throw new IOException("Unclaimed saved chunk appeared after reservation at " + read.position());
                    }
                    proof = ExpansionVoidCertificate.certify(read.position(), raw.get(), entities, poi, dataVersion());
                }
                if (!proof.equals(certificate)) {
                    throw new IOException("Void reuse preflight changed at " + read.position());
                }
            }
        }
        return missing;
    }

    /**
     * Writes a blank, marked ProtoChunk for each absent claim through the chunk map, then flushes
     * storage and reads every chunk back. The disk and holder are checked again just before each
     * write, so a chunk that appeared after preflight aborts staging instead of being overwritten.
     * Writes are started per BATCH round and awaited before the next round.
     */
    private static void stageAbsent(ServerLevel level, List<Claim> claims) throws IOException {
        if (claims.isEmpty()) {
            return;
        }
        ChunkMap storage = level.getChunkSource().chunkMap;
        Set<Long> occupiedPoi = occupiedPoiChunks(level);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        for (int offset = 0; offset < claims.size(); offset += BATCH) {
            ArrayList<CompletableFuture<Void>> writes = new ArrayList<>();
            int end = Math.min(offset + BATCH, claims.size());
            for (int i = offset; i < end; i++) {
                Claim claim = claims.get(i);
                ChunkPos pos = claim.certificate().position();
                if (await(storage.read(pos), deadline).isPresent() || loaded(level, pos) != null) {
                    throw new IOException("Previously absent chunk changed before staging at " + pos);
                }
                verifyMemory(level, pos, false, occupiedPoi);
                ProtoChunk fresh = new ProtoChunk(pos, UpgradeData.EMPTY, level,
                        level.palettedContainerFactory(), null);
                marker(fresh, claim.manifest().token());
                // The write future is collected and awaited with the rest of the round.
                writes.add(storage.write(pos, SerializableChunkData.copyOf(level, fresh).write()));
            }
            await(CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new)), deadline);
        }
        // Flush all staged writes, then read every marker back from storage.
        await(storage.synchronize(true), deadline);
        // Each staged chunk must now be on disk, carry this manifest's trusted marker and report
        // status EMPTY.
        for (Claim claim : claims) {
            ChunkPos pos = claim.certificate().position();
            CompoundTag raw = await(storage.read(pos), deadline)
                    .orElseThrow(() -> new IOException("Staged chunk was not saved at " + pos));
            if (!trustedMarker(level, pos, raw, claim.manifest().token())
                    || SerializableChunkData.getChunkStatusFromTag(raw) != ChunkStatus.EMPTY) {
                throw new IOException("Staged native EMPTY read-back failed at " + pos);
            }
        }
    }

    /**
     * Returns false only when the marker key is missing. A marker with another token throws. A
     * matching marker also needs the current DataVersion, matching xPos and zPos, a decodable
     * Status and parseable chunk data, or it throws, so a broken marked chunk is never treated as
     * unmarked.
     */
    private static boolean trustedMarker(ServerLevel level, ChunkPos position, CompoundTag raw, String token)
            throws IOException {
        if (!raw.contains(NBT_MARKER)) {
            return false;
        }
        if (!raw.getString(NBT_MARKER).orElse("").equals(token)) {
            throw new IOException("Chunk has a foreign reuse marker at " + position);
        }
        if (raw.getInt("DataVersion").orElse(-1) != dataVersion()
                || raw.getInt("xPos").orElse(Integer.MIN_VALUE) != position.x()
                || raw.getInt("zPos").orElse(Integer.MIN_VALUE) != position.z()
                || raw.read("Status", ChunkStatus.CODEC).isEmpty()
                || SerializableChunkData.parse(level, level.palettedContainerFactory(), raw) == null) {
            throw new IOException("Marked chunk cannot be read safely at " + position);
        }
        return true;
    }

    /**
     * An ImposterProtoChunk wraps a real chunk, and markers and type checks must see the wrapped
     * one.
     */
    private static ChunkAccess unwrap(ChunkAccess chunk) {
        return chunk instanceof ImposterProtoChunk proxy ? proxy.getWrapped() : chunk;
    }

    /**
     * The running game's data version; it is written into manifests and certificates and compared
     * with each chunk's DataVersion.
     */
    private static int dataVersion() {
        return SharedConstants.getCurrentVersion().dataVersion().version();
    }

    /**
     * Clears the reuse token and applies ready(), so a manifest's island and the saved island
     * compare equal whatever token the saved one carries.
     */
    private static ExpansionIsland identity(ExpansionIsland island) {
        return island.withReuseToken("").ready();
    }

    /**
     * Tokens must be exactly 64 lowercase hex characters, so a token cannot carry path separators
     * or dots into the resolved path. The generator cast assumes an ExpansionChunkGenerator.
     */
    private static Path manifestPath(ServerLevel level, String token) {
        if (!token.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid void reuse token");
        }
        return level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("data/" + ((ExpansionChunkGenerator) level.getChunkSource().getGenerator()).journalDirectory() + "/void-reuse")
                .resolve(token + ".json");
    }

    /**
     * Accepts only a regular file, not a symbolic link, of at most MAX_MANIFEST_BYTES, decoded as
     * UTF-8.
     */
    private static String readText(Path file) throws IOException {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || Files.size(file) > MAX_MANIFEST_BYTES) {
            throw new IOException("Missing or invalid immutable void certificate: " + file.getFileName());
        }
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /**
     * Rebuilds an island's manifest and rejects anything that is not exactly what persist would
     * write. The digest must equal the token. Top-level and per-certificate key sets must match
     * exactly, and schema, seed and data version must be current. The island must match the
     * identity form. Each certificate must be owned, unique and well formed, and together they
     * must cover positions(island) exactly. RuntimeExceptions from JSON or codec decoding become
     * IOExceptions.
     */
    private static Manifest loadManifest(ServerLevel level, ExpansionIsland island) throws IOException {
        try {
            String encoded = readText(manifestPath(level, island.reuseToken()));
            if (!ExpansionVoidCertificate.digest(encoded).equals(island.reuseToken())) {
                throw new IOException("Void certificate checksum differs from the journal");
            }
            JsonObject body = JsonParser.parseString(encoded).getAsJsonObject();
            if (!body.keySet().equals(Set.of("schema", "world_seed", "data_version",
                    "island", "certificates")) || body.get("schema").getAsInt() != 1
                    || body.get("world_seed").getAsLong() != level.getSeed()
                    || body.get("data_version").getAsInt() != dataVersion()) {
                throw new IOException("Unsupported void certificate contract");
            }
            ExpansionIsland identity = ExpansionIsland.CODEC.parse(JsonOps.INSTANCE, body.get("island")).getOrThrow();
            if (!identity.equals(identity(island))) {
                throw new IOException("Void certificate belongs to a different island");
            }
            ArrayList<ExpansionVoidCertificate> certificates = new ArrayList<>();
            HashSet<Long> positions = new HashSet<>();
            for (var element : body.getAsJsonArray("certificates")) {
                if (!element.getAsJsonObject().keySet().equals(
                        Set.of("x", "z", "absent", "terrain", "entities", "poi"))) {
                    throw new IOException("Foreign void certificate fields");
                }
                ExpansionVoidCertificate certificate = JSON.fromJson(element, ExpansionVoidCertificate.class);
                // Example: an absent certificate must have terrain "absent"; any other needs 64
                // hex digits, as do entities and poi in every case. A repeated position fails at
                // positions.add.
                if (!island.ownsChunk(certificate.x(), certificate.z())
                        || !positions.add(certificate.position().pack())
                        || (certificate.absent() ? !certificate.terrain().equals("absent")
                        : !certificate.terrain().matches("[a-f0-9]{64}"))
                        || !certificate.entities().matches("[a-f0-9]{64}")
                        || !certificate.poi().matches("[a-f0-9]{64}")) {
                    throw new IOException("Invalid certified write scope");
                }
                certificates.add(certificate);
            }
            // Order does not matter here, because coverage is compared as sets of packed positions
            // against a fresh scan of the island.
            if (certificates.isEmpty() || certificates.size() > MAX_CHUNKS
                    || certificates.stream().allMatch(ExpansionVoidCertificate::absent)
                    || !positions.equals(positions(island).stream().map(ChunkPos::pack)
                    .collect(Collectors.toSet()))) {
                throw new IOException("Void certificate does not cover the complete write scope");
            }
            return new Manifest(island.reuseToken(), identity, List.copyOf(certificates));
        } catch (RuntimeException error) {
            throw new IOException("Could not decode the journal's immutable void certificate", error);
        }
    }

    /**
     * Merges a manifest into a session. A token already present is ignored. Every position is
     * checked before anything is inserted, so a rejected manifest leaves manifests and claims
     * unchanged.
     */
    private static void add(State state, Manifest manifest) throws IOException {
        Manifest old = state.manifests.get(manifest.token());
        if (old != null) {
            return;
        }
        for (ExpansionVoidCertificate certificate : manifest.certificates()) {
            Claim previous = state.claims.get(certificate.position().pack());
            if (previous != null && !previous.manifest().token().equals(manifest.token())) {
                throw new IOException("Two void reuse transactions claim the same chunk");
            }
        }
        state.manifests.put(manifest.token(), manifest);
        for (ExpansionVoidCertificate certificate : manifest.certificates()) {
            state.claims.put(certificate.position().pack(), new Claim(manifest, certificate));
        }
    }

    /**
     * Lists owned chunks in z-major, then x order; persist's list equality with a later inspect
     * depends on this order being stable. Example: centerX 100 and terrainRadius 68 give radius
     * 100, so chunk x runs from floorDiv(0, 16) = 0 to floorDiv(200, 16) = 12. floorDiv rounds
     * negative coordinates toward lower chunks.
     */
    private static List<ChunkPos> positions(ExpansionIsland island) throws IOException {
        // Scan the terrain radius plus a 32-block margin for chunks owned by the island.
        int radius = island.terrainRadius() + 32;
        ArrayList<ChunkPos> result = new ArrayList<>();
        for (int z = Math.floorDiv(island.centerZ() - radius, 16);
             z <= Math.floorDiv(island.centerZ() + radius, 16); z++) {
            for (int x = Math.floorDiv(island.centerX() - radius, 16);
                 x <= Math.floorDiv(island.centerX() + radius, 16); x++) {
                if (island.ownsChunk(x, z)) {
                    result.add(new ChunkPos(x, z));
                    if (result.size() > MAX_CHUNKS) {
                        throw new IOException("Expansion exceeds the bounded admission scope");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Strict form: a holder still waiting for its chunk is a retry error.
     */
    private static ChunkAccess loaded(ServerLevel level, ChunkPos pos) throws IOException {
        return loaded(level, pos, false);
    }

    /**
     * Returns the live chunk for a position, or null when no holder exists. A pending unload is
     * always a retry error. A holder with no chunk yet is accepted only when currentLoad is true,
     * and then null is returned.
     */
    private static ChunkAccess loaded(ServerLevel level, ChunkPos pos, boolean currentLoad) throws IOException {
        ChunkMap map = level.getChunkSource().chunkMap;
        if (((ExpansionChunkMapAccessor) map).sanctuary$pendingUnloads().containsKey(pos.pack())) {
            throw new IOException("void_reuse_retry: chunk is unloading at " + pos);
        }
        ChunkHolder holder = map.getUpdatingChunkIfPresent(pos.pack());
        if (holder == null) {
            return null;
        }
        ChunkAccess chunk = holder.getLatestChunk();
        if (chunk == null && !currentLoad) {
            // A holder without a chunk is still loading.
            throw new IOException("void_reuse_retry: chunk load is in progress at " + pos);
        }
        return chunk;
    }

    /**
     * Finds the region storage behind the level's entity manager; other storage types cannot be
     * read here and are refused.
     */
    private static SimpleRegionStorage entityRegion(ServerLevel level) throws IOException {
        @SuppressWarnings("unchecked")
        PersistentEntitySectionManager<Entity> manager =
                ((ExpansionVoidServerLevelAccess) level).sanctuary$entityManager();
        EntityPersistentStorage<Entity> storage = ((ExpansionVoidEntityManagerAccess) manager).sanctuary$permanentStorage();
        if (storage instanceof ExpansionVoidEntityStorageAccess access) {
            return access.sanctuary$simpleRegionStorage();
        }
        throw new IOException("Entity storage cannot be verified");
    }

    private static void verifyMemory(ServerLevel level, ChunkPos pos) throws IOException {
        verifyMemory(level, pos, false);
    }

    /**
     * A null set makes verifyMemory compute the occupied point-of-interest chunks itself.
     */
    private static void verifyMemory(ServerLevel level, ChunkPos pos, boolean currentLoad) throws IOException {
        verifyMemory(level, pos, currentLoad, null);
    }

    /**
     * Throws unless the chunk has nothing pending or live in memory: entity loads,
     * point-of-interest loads, entities in sections or in the loading inbox, point-of-interest
     * records, scheduled block or fluid ticks, and queued block events. "void_reuse_retry" marks
     * transient loading states; "void_not_pristine" marks real content.
     */
    private static void verifyMemory(ServerLevel level, ChunkPos pos, boolean currentLoad,
                                     Set<Long> occupiedPoi) throws IOException {
        requireServerThread(level);
        ExpansionVoidServerLevelAccess access = (ExpansionVoidServerLevelAccess) level;
        ExpansionVoidEntityManagerAccess manager = (ExpansionVoidEntityManagerAccess) access.sanctuary$entityManager();
        Enum<?> entityStatus = (Enum<?>) manager.sanctuary$chunkLoadStatuses().get(pos.pack());
        // The load status is read as a raw Enum, so it is matched by name.
        if (entityStatus != null && entityStatus.name().equals("PENDING")) {
            throw new IOException("void_reuse_retry: entity load is in progress at " + pos);
        }
        ExpansionVoidPoiStorageAccess poiAccess = (ExpansionVoidPoiStorageAccess) level.getPoiManager();
        boolean prefetched = false;
        // The pending point-of-interest loads are read while holding the storage's load lock.
        synchronized (poiAccess.sanctuary$loadLock()) {
            CompletableFuture<?> pending = poiAccess.sanctuary$pendingLoads().get(pos.pack());
            if (pending != null) {
                // Outside a current load any pending entry refuses; during one only a finished,
                // non-exceptional prefetch is allowed, and it is then checked for records.
                if (!currentLoad || !pending.isDone() || pending.isCompletedExceptionally()) {
                    throw new IOException("void_reuse_retry: point-of-interest load is in progress at " + pos);
                }
                prefetched = true;
            }
        }
        // The record query runs after the lock is released.
        if (prefetched && level.getPoiManager().getInChunk(poi -> true, pos, PoiManager.Occupancy.ANY)
                .findAny().isPresent()) {
            throw new IOException("void_not_pristine: prefetched point of interest at " + pos);
        }
        if (manager.sanctuary$sectionStorage().getExistingSectionsInChunk(pos.pack()).anyMatch(section -> !section.isEmpty())
                || manager.sanctuary$loadingInbox().stream().anyMatch(chunk -> chunk.getPos().equals(pos) && !chunk.isEmpty())) {
            throw new IOException("void_not_pristine: loaded or loading entity at " + pos);
        }
        if ((occupiedPoi == null ? occupiedPoiChunks(level) : occupiedPoi).contains(pos.pack())) {
            throw new IOException("void_not_pristine: loaded point of interest at " + pos);
        }
        verifyTicks(level.getBlockTicks(), pos);
        verifyTicks(level.getFluidTicks(), pos);
        if (access.sanctuary$blockEvents().stream().anyMatch(event -> ChunkPos.containing(event.pos()).equals(pos))
                || access.sanctuary$blockEventsToReschedule().stream().anyMatch(event -> ChunkPos.containing(event.pos()).equals(pos))) {
            throw new IOException("void_not_pristine: pending block event at " + pos);
        }
    }

    /**
     * Scans every loaded point-of-interest section and collects the packed chunk of each section
     * that holds a record of any occupancy; absent (empty Optional) sections are skipped.
     */
    private static Set<Long> occupiedPoiChunks(ServerLevel level) throws IOException {
        requireServerThread(level);
        HashSet<Long> result = new HashSet<>();
        Long2ObjectMap<Optional<PoiSection>> poi =
                ((ExpansionVoidPoiStorageAccess) level.getPoiManager()).sanctuary$storage();
        for (var entry : poi.long2ObjectEntrySet()) {
            if (entry.getValue().isPresent() && entry.getValue().get()
                    .getRecords(record -> true, PoiManager.Occupancy.ANY).findAny().isPresent()) {
                result.add(new ChunkPos(SectionPos.x(entry.getLongKey()),
                        SectionPos.z(entry.getLongKey())).pack());
            }
        }
        return result;
    }

    /**
     * A chunk is refused if its tick container is non-empty or if a tick for it is queued to run,
     * or has already run, this tick.
     */
    private static void verifyTicks(LevelTicks<?> ticks, ChunkPos pos) throws IOException {
        ExpansionVoidTicksAccess access = (ExpansionVoidTicksAccess) ticks;
        if (access.sanctuary$allContainers().get(pos.pack()) instanceof LevelChunkTicks<?> container && container.count() != 0
                || access.sanctuary$toRunThisTick().stream().anyMatch(tick -> ChunkPos.containing(tick.pos()).equals(pos))
                || access.sanctuary$alreadyRunThisTick().stream().anyMatch(tick -> ChunkPos.containing(tick.pos()).equals(pos))) {
            throw new IOException("void_not_pristine: scheduled tick at " + pos);
        }
    }

    /**
     * Server state and chunk maps are read here; calls from other threads fail with an
     * IOException.
     */
    private static void requireServerThread(ServerLevel level) throws IOException {
        if (!level.getServer().isSameThread()) {
            throw new IOException("Void inspection must run on the server thread");
        }
    }

    /**
     * Waits for a future within the remaining time. A deadline that has already passed throws
     * search_timeout without checking the future. Interruption restores the thread's flag, and an
     * ExecutionException is rethrown with its cause.
     */
    private static <T> T await(CompletableFuture<T> future, long deadline) throws IOException {
        try {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new TimeoutException();
            }
            return future.get(remaining, TimeUnit.NANOSECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Void inspection interrupted", error);
        } catch (ExecutionException error) {
            throw new IOException("Void storage read failed", error.getCause());
        } catch (TimeoutException error) {
            throw new IOException("search_timeout", error);
        }
    }

    /**
     * One chunk's three pending storage reads, kept together so a round can await them in order.
     */
    private record Read(ChunkPos position, CompletableFuture<Optional<CompoundTag>> terrain,
                        CompletableFuture<Optional<CompoundTag>> entities,
                        CompletableFuture<Optional<CompoundTag>> poi) {
    }
}
