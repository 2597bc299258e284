/*
 * Stores build plans as gzipped JSON files in a directory named after a hash of everything that
 * feeds them, and treats any unreadable or mismatched entry as a miss. open hashes the seed, the
 * encoded generator, the structure flag, mod versions, generation resources and saved .nbt files
 * into one identity; on any failure it falls back to DISABLED. Each entry wraps its payload with
 * the cache key and a checksum, and write publishes it through a temporary file and an atomic
 * move. Hit, miss and write counts are kept in thread-safe adders.
 */
package fr.ixrerix.sanctuary.loading;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.serialization.JsonOps;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Reusable cache for deterministic build plans derived from the exact world descriptor and
 * generation resources. Entries are checksummed versioned JSON and every failure is rebuildable.
 */
public final class DerivedPlanCache {
    public static final Gson JSON = new GsonBuilder().serializeNulls().create();
    /**
     * With no directory, read returns null without counting a miss and write does nothing.
     */
    public static final DerivedPlanCache DISABLED = new DerivedPlanCache(null, "disabled");
    /**
     * The 32 MiB cap applies to the stored file, to the inflated entry and to the encoded entry
     * before compression.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;
    private final Path directory;
    private final String key;
    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();
    private final LongAdder writes = new LongAdder();

    public DerivedPlanCache(Path root, String identity) {
        // The identity is hashed again, so the directory name is always 64 lowercase hex
        // characters.
        this.key = hash(identity);
        this.directory = root == null ? null : root.resolve(key);
    }

    public Path directory() { return directory; }
    public long hits() { return hits.sum(); }
    public long misses() { return misses.sum(); }
    public long writes() { return writes.sum(); }

    public static String hash(String value) {
        return HexFormat.of().formatHex(digest().digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Each call returns a fresh instance because MessageDigest holds state. SHA-256 is required on
     * every Java platform, so the catch should not trigger.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    public static DerivedPlanCache open(ServerLevel level, SanctuaryChunkGenerator generator) {
        // Only root generation 24 is cached; any other value gets the disabled cache.
        if (generator.rootGeneration() != 24) return DISABLED;
        try (var phase = PreloadProgress.phase(level.getServer(), "cache_check")) {
            var digest = digest();
            var descriptor = ChunkGenerator.CODEC.encodeStart(
                            RegistryOps.create(JsonOps.INSTANCE, level.registryAccess()), generator)
                    .getOrThrow();
            update(digest, "sanctuary-derived-plans-v1");
            update(digest, Long.toString(level.getSeed()));
            update(digest, descriptor.toString());
            update(digest, Boolean.toString(level.structureManager().shouldGenerateStructures()));
            // Mod ids and versions are sorted so that load order does not change the digest.
            FabricLoader.getInstance().getAllMods().stream()
                    .map(m -> m.getMetadata().getId() + "="
                            + m.getMetadata().getVersion().getFriendlyString())
                    .sorted().forEach(value -> update(digest, value));
            var resources = new TreeMap<Identifier, List<Resource>>();
            for (String path : List.of("worldgen", "structure", "tags", "dimension", "dimension_type")) {
                resources.putAll(level.getServer().getResourceManager()
                        .listResourceStacks(path, id -> true));
            }
            // An empty resource set counts as a failure, so the method returns DISABLED.
            if (resources.isEmpty()) throw new IOException("No generation resources available for the cache identity");
            for (var id : resources.keySet().stream().sorted().toList()) {
                update(digest, id.toString());
                // Every stacked resource for an id is hashed with its pack id and byte length, so
                // a change in any pack layer, not only the top one, alters the identity.
                for (var resource : resources.get(id)) {
                    try (var input = resource.open()) {
                        update(digest, resource.sourcePackId());
                        var bytes = input.readAllBytes();
                        update(digest, Integer.toString(bytes.length));
                        digest.update(bytes);
                    }
                }
            }
            Path generated = level.getServer().getWorldPath(LevelResource.ROOT).resolve("generated");
            // Saved .nbt files under the world's generated folder are hashed by relative path,
            // size and content, in sorted order; a missing folder is skipped.
            if (Files.isDirectory(generated)) try (var paths = Files.walk(generated)) {
                for (var file : paths.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".nbt"))
                        .sorted().toList()) {
                    update(digest, generated.relativize(file).toString());
                    update(digest, Long.toString(Files.size(file)));
                    try (var input = Files.newInputStream(file)) {
                        var buffer = new byte[8192];
                        for (int size; (size = input.read(buffer)) != -1;) digest.update(buffer, 0, size);
                    }
                }
            }
            Path root = level.getServer().getWorldPath(LevelResource.ROOT)
                    .resolve("cache/sanctuary-plans-v1");
            return new DerivedPlanCache(root, HexFormat.of().formatHex(digest.digest()));
        } catch (Exception error) {
            SanctuaryMod.LOGGER.warn("Plan cache unavailable; using the original planners", error);
            return DISABLED;
        }
    }

    /**
     * A zero byte follows each string so adjacent fields cannot run together; e.g. "ab","c" and
     * "a","bc" hash differently.
     */
    private static void update(MessageDigest digest, String text) {
        digest.update(text.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    private Path file(String name) {
        // The pattern limits names to one path component, so an entry cannot resolve outside the
        // directory. A bad name throws, and callers treat that as a failure.
        if (!name.matches("[a-z0-9_-]{1,100}")) throw new IllegalArgumentException("Invalid cache entry");
        return directory.resolve(name + ".json.gz");
    }

    /**
     * Returns null and counts a miss for a missing or rejected entry. A hit needs a matching key
     * and checksum, a successful parse into type and a non-null result from validate.
     */
    public <T, R> R read(String name, Class<T> type, Function<T, R> validate) {
        if (directory == null) return null;
        try {
            Path file = file(name);
            // With NOFOLLOW_LINKS, a symbolic link counts as absent.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                misses.increment();
                return null;
            }
            if (Files.size(file) > MAX_BYTES) throw new IOException("Cache entry too large");
            byte[] bytes;
            try (var input = new GZIPInputStream(Files.newInputStream(file))) {
                // Reading one byte past the cap detects an entry that inflates beyond it without
                // reading the rest of the stream.
                bytes = input.readNBytes(MAX_BYTES + 1);
            }
            if (bytes.length > MAX_BYTES) throw new IOException("Inflated cache entry too large");
            var envelope = JSON.fromJson(new String(bytes, StandardCharsets.UTF_8), Envelope.class);
            if (envelope == null || !key.equals(envelope.key) || !hash(envelope.payload).equals(envelope.checksum)) {
                throw new IOException("Cache identity or checksum mismatch");
            }
            var result = Objects.requireNonNull(validate.apply(JSON.fromJson(envelope.payload, type)));
            hits.increment();
            SanctuaryMod.LOGGER.info("Plan cache hit: {}", name);
            return result;
        } catch (IOException | RuntimeException error) {
            misses.increment();
            SanctuaryMod.LOGGER.warn("Ignoring derived plan cache {}: {}; recalculating", name, error.toString());
            return null;
        }
    }

    /**
     * Failures are only logged, and an existing entry is replaced only if the final move succeeds.
     */
    public void write(String name, Object value) {
        if (directory == null) return;
        Path temporary = null;
        try {
            var payload = JSON.toJson(value);
            var encoded = JSON.toJson(new Envelope(key, hash(payload), payload)).getBytes(StandardCharsets.UTF_8);
            if (encoded.length > MAX_BYTES) throw new IOException("Cache entry too large");
            var compressed = new ByteArrayOutputStream();
            try (var output = new GZIPOutputStream(compressed)) {
                output.write(encoded);
            }
            Files.createDirectories(directory);
            // The temporary file sits in the target directory so the atomic move stays on one file
            // system; force flushes it before the move, so readers see either the old file or the
            // complete new one.
            temporary = Files.createTempFile(directory, name + "-", ".tmp");
            try (var channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                var buffer = ByteBuffer.wrap(compressed.toByteArray());
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
            Files.move(temporary, file(name), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            writes.increment();
        } catch (IOException | RuntimeException error) {
            SanctuaryMod.LOGGER.warn("Could not save optional plan cache {}: {}", name, error.toString());
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // what a failed write left behind.
            if (temporary != null) try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
        }
    }

    /**
     * key ties the entry to this cache identity, and checksum is the SHA-256 hex of payload.
     */
    private record Envelope(String key, String checksum, String payload) {}
}
