/*
 * Proves from a chunk's raw saved tags that it is an untouched void chunk, then records that proof
 * as a record of SHA-256 hex fingerprints. certify checks the terrain, entity and
 * point-of-interest tags. absent is used when no terrain tag exists, and it still checks the other
 * two. Every check goes through require, which throws an IOException starting with
 * void_not_pristine at the first mismatch, so a certificate is built only when all checks pass.
 * The fingerprints hash fixed strings built from the position (and, for terrain, the data
 * version), not the tag contents.
 */
package fr.ixrerix.sanctuary.expansion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

/** Identité canonique d'une chunk du vide dont la vacuité a été prouvée. */
public record ExpansionVoidCertificate(int x, int z, String terrain, String entities,
                                       String poi, boolean absent) {
    /**
     * These are the top-level keys a pristine chunk may carry. keys rejects any other key, while
     * the required ones are enforced by the later reads.
     */
    private static final Set<String> CHUNK_KEYS = Set.of("DataVersion", "xPos", "yPos", "zPos", "Status",
            "LastUpdate", "InhabitedTime", "isLightOn", "sections", "Heightmaps", "structures",
            "block_entities", "entities", "block_ticks", "fluid_ticks", "PostProcessing", "UpgradeData");
    /**
     * Heightmap names that may appear; FULL_HEIGHTMAPS lists the four that must appear.
     */
    private static final Set<String> HEIGHTMAPS = Set.of("WORLD_SURFACE_WG", "WORLD_SURFACE",
            "OCEAN_FLOOR_WG", "OCEAN_FLOOR", "MOTION_BLOCKING", "MOTION_BLOCKING_NO_LEAVES");
    private static final Set<String> FULL_HEIGHTMAPS = Set.of("WORLD_SURFACE", "OCEAN_FLOOR",
            "MOTION_BLOCKING", "MOTION_BLOCKING_NO_LEAVES");

    public ChunkPos position() {
        return new ChunkPos(x, z);
    }

    public static ExpansionVoidCertificate certify(
            ChunkPos pos,
            CompoundTag terrain,
            Optional<CompoundTag> entities,
            Optional<CompoundTag> poi,
            int dataVersion
    ) throws IOException {
        return new ExpansionVoidCertificate(
                pos.x(), pos.z(), terrainFingerprint(pos, terrain, dataVersion),
                entityFingerprint(pos, entities, dataVersion), poiFingerprint(pos, poi, dataVersion),
                false
        );
    }

    /**
     * Terrain is the literal absent instead of a digest and the flag is set. Entities and points
     * of interest are still checked.
     */
    public static ExpansionVoidCertificate absent(
            ChunkPos pos, Optional<CompoundTag> entities, Optional<CompoundTag> poi, int dataVersion
    ) throws IOException {
        return new ExpansionVoidCertificate(
                pos.x(), pos.z(), "absent",
                entityFingerprint(pos, entities, dataVersion),
                poiFingerprint(pos, poi, dataVersion), true
        );
    }

    /**
     * Checks run from top-level fields through heightmaps and post-processing to sections. Once
     * the tag passes, the result no longer depends on it, so two passing chunks at one position
     * and data version share a fingerprint.
     */
    public static String terrainFingerprint(ChunkPos pos, CompoundTag tag, int dataVersion) throws IOException {
        keys(tag, CHUNK_KEYS, "chunk");
        for (String name : Set.of("DataVersion", "xPos", "yPos", "zPos")) {
            type(tag, name, Tag.TAG_INT);
        }
        type(tag, "LastUpdate", Tag.TAG_LONG);
        type(tag, "InhabitedTime", Tag.TAG_LONG);
        // A missing counter reads as -1, so it fails just like a negative one.
        require(tag.getLong("LastUpdate").orElse(-1L) >= 0L
                && tag.getLong("InhabitedTime").orElse(-1L) >= 0L, "invalid chunk time counter");
        if (tag.contains("isLightOn")) booleanByte(tag, "isLightOn");
        require(tag.getInt("DataVersion").orElse(-1) == dataVersion, "different data version");
        // yPos must be 0, so section indexes 0..23 are the native sections of the 384-block world
        // named in the digest.
        require(tag.getInt("xPos").orElse(Integer.MIN_VALUE) == pos.x()
                && tag.getInt("zPos").orElse(Integer.MIN_VALUE) == pos.z()
                && tag.getInt("yPos").orElse(-1) == 0, "unexpected chunk coordinates or vertical extent");
        require(tag.getString("Status").orElse("").equals("minecraft:full"), "chunk is not FULL");
        // These three lists must exist and be empty, whereas entities and UpgradeData may be left
        // out.
        for (String name : Set.of("block_entities", "block_ticks", "fluid_ticks"))
            require(list(tag, name).isEmpty(), "nonempty " + name);
        emptyList(tag, "entities");
        if (tag.contains("UpgradeData"))
            require(compound(tag, "UpgradeData").isEmpty(), "pending upgrade data");
        // structures may hold only starts and References, and compound requires both of them, each
        // as an empty compound.
        CompoundTag structures = compound(tag, "structures");
        keys(structures, Set.of("starts", "References"), "structures");
        for (String name : Set.of("starts", "References"))
            require(compound(structures, name).isEmpty(), "structure start or reference");

        CompoundTag heightmaps = compound(tag, "Heightmaps");
        keys(heightmaps, HEIGHTMAPS, "heightmaps");
        require(heightmaps.keySet().containsAll(FULL_HEIGHTMAPS), "missing FULL heightmap");
        // Each heightmap must be a long array of exactly 37 entries, all 0.
        for (String name : heightmaps.keySet()) {
            long[] data = heightmaps.getLongArray(name)
                    .orElseThrow(() -> failure("invalid heightmap"));
            require(data.length == 37, "invalid heightmap length");
            for (long value : data) require(value == 0L, "nonempty heightmap");
        }
        // There must be one post-processing list per native section, and each must be empty.
        ListTag postProcessing = list(tag, "PostProcessing");
        require(postProcessing.size() == 24, "invalid post-processing section count");
        for (Tag section : postProcessing)
            require(section instanceof ListTag values && values.isEmpty(), "post-processing work");

        Set<Integer> seen = new HashSet<>();
        for (Tag entry : list(tag, "sections")) {
            require(entry instanceof CompoundTag, "invalid section");
            CompoundTag section = (CompoundTag) entry;
            keys(section, Set.of("Y", "block_states", "biomes", "BlockLight", "SkyLight"), "section");
            type(section, "Y", Tag.TAG_BYTE);
            int y = section.getByte("Y").map(Byte::intValue).orElse(Integer.MIN_VALUE);
            // A missing Y reads as Integer.MIN_VALUE and fails. seen.add returns false on a
            // repeated Y, so a duplicate section also fails here.
            require(y >= -1 && y <= 24 && seen.add(y), "duplicate or outside section");
            for (String light : Set.of("BlockLight", "SkyLight")) {
                if (section.contains(light)) {
                    require(section.getByteArray(light).map(bytes -> bytes.length == 2048).orElse(false),
                            "invalid light cache");
                }
            }
            // Native sections must hold exactly one block state, air, and exactly one biome,
            // the_void. Sections -1 and 24 may carry only light data.
            if (y >= 0 && y < 24) {
                CompoundTag blocks = compound(section, "block_states");
                keys(blocks, Set.of("palette", "data"), "block palette");
                ListTag palette = list(blocks, "palette");
                // A pristine section has a single-entry palette of air. The entry may be a
                // compound with only a Name, or a bare string.
                require(palette.size() == 1, "non-pristine block palette");
                if (palette.getFirst() instanceof CompoundTag only) {
                    keys(only, Set.of("Name"), "block state");
                    require(only.getString("Name").orElse("").equals("minecraft:air"), "block or fluid present");
                } else {
                    require(palette.getString(0).orElse("").equals("minecraft:air"), "block or fluid present");
                }
                zeroData(blocks);
                CompoundTag biomes = compound(section, "biomes");
                keys(biomes, Set.of("palette", "data"), "biome palette");
                ListTag biomePalette = list(biomes, "palette");
                require(biomePalette.size() == 1
                        && biomePalette.getString(0).orElse("").equals("minecraft:the_void"),
                        "chunk is outside the pristine void biome");
                zeroData(biomes);
            } else {
                require(!section.contains("block_states") && !section.contains("biomes"),
                        "terrain outside 384-block world");
                // A section -1 or 24 with no light array carries nothing and is rejected.
                require(section.contains("BlockLight") || section.contains("SkyLight"),
                        "empty non-native light halo");
            }
        }
        // Every native section must be present, since an omitted section cannot be shown to be
        // air.
        for (int y = 0; y < 24; y++)
            require(seen.contains(y), "missing section; emptiness cannot be proved");
        return digest("sanctuary-void-v1|" + dataVersion + "|" + pos.x() + "|" + pos.z()
                + "|384|air|the_void");
    }

    /**
     * An empty Optional needs no check. A present tag must name this chunk in Position as [x, z]
     * and hold an empty Entities list; if Entities is missing, list throws. The digest leaves out
     * the data version.
     */
    public static String entityFingerprint(ChunkPos pos, Optional<CompoundTag> raw, int dataVersion) throws IOException {
        if (raw.isPresent()) {
            CompoundTag tag = raw.get();
            keys(tag, Set.of("DataVersion", "Position", "Entities"), "entity storage");
            type(tag, "DataVersion", Tag.TAG_INT);
            require(tag.getInt("DataVersion").orElse(-1) == dataVersion, "different entity data version");
            int[] coordinates = tag.getIntArray("Position")
                    .orElseThrow(() -> failure("missing entity position"));
            require(coordinates.length == 2 && coordinates[0] == pos.x() && coordinates[1] == pos.z(),
                    "misplaced entity storage");
            require(list(tag, "Entities").isEmpty(), "saved entity present");
        }
        return digest("sanctuary-empty-entities-v1|" + pos.x() + "|" + pos.z());
    }

    /**
     * Sections may omit any native section, but each one present must have an empty Records list
     * and a Valid byte of 0 or 1.
     */
    public static String poiFingerprint(ChunkPos pos, Optional<CompoundTag> raw, int dataVersion) throws IOException {
        if (raw.isPresent()) {
            CompoundTag tag = raw.get();
            keys(tag, Set.of("DataVersion", "Sections"), "point-of-interest storage");
            type(tag, "DataVersion", Tag.TAG_INT);
            require(tag.getInt("DataVersion").orElse(-1) == dataVersion, "different point-of-interest data version");
            CompoundTag sections = compound(tag, "Sections");
            for (String key : sections.keySet()) {
                int y;
                try { y = Integer.parseInt(key); } catch (NumberFormatException error) {
                    throw failure("invalid point-of-interest section");
                }
                // The round trip rejects keys that parse but are not written plainly: +5 and 05
                // both parse to 5 yet differ from the string 5.
                require(y >= 0 && y < 24 && key.equals(Integer.toString(y)), "outside or noncanonical point-of-interest section");
                CompoundTag section = compound(sections, key);
                keys(section, Set.of("Valid", "Records"), "point-of-interest section");
                booleanByte(section, "Valid");
                require(list(section, "Records").isEmpty(), "saved point of interest");
            }
        }
        return digest("sanctuary-empty-poi-v1|" + pos.x() + "|" + pos.z());
    }

    /**
     * A single-entry palette needs no index data, so data may be left out or be an empty long
     * array.
     */
    private static void zeroData(CompoundTag tag) throws IOException {
        if (tag.contains("data")) {
            require(tag.getLongArray("data").map(values -> values.length == 0).orElse(false),
                    "unexpected single-valued palette data");
        }
    }

    private static void type(CompoundTag tag, String key, byte expected) throws IOException {
        // Fails on a missing key as well as on a wrong tag type.
        require(tag.get(key) != null && tag.get(key).getId() == expected,
                "missing or invalid type for " + key);
    }

    private static void booleanByte(CompoundTag tag, String key) throws IOException {
        type(tag, key, Tag.TAG_BYTE);
        byte value = tag.getByte(key).orElse((byte) -1);
        require(value == 0 || value == 1, "invalid boolean " + key);
    }

    private static void emptyList(CompoundTag tag, String key) throws IOException {
        if (tag.contains(key))
            require(list(tag, key).isEmpty(), "nonempty " + key);
    }

    /**
     * A missing key, or a value of another tag type, fails with the key's name in the reason.
     */
    private static ListTag list(CompoundTag tag, String key) throws IOException {
        return tag.getList(key).orElseThrow(() -> failure("missing or invalid " + key));
    }

    private static CompoundTag compound(CompoundTag tag, String key) throws IOException {
        return tag.getCompound(key).orElseThrow(() -> failure("missing or invalid " + key));
    }

    /**
     * Only rejects extra keys. A key missing from tag passes here and must be caught by the later
     * reads.
     */
    private static void keys(CompoundTag tag, Set<String> allowed, String where) throws IOException {
        require(allowed.containsAll(tag.keySet()), "foreign or unsupported metadata in " + where);
    }

    private static void require(boolean condition, String reason) throws IOException {
        if (!condition) throw failure(reason);
    }

    private static IOException failure(String reason) {
        return new IOException("void_not_pristine: " + reason);
    }

    /**
     * Returns lowercase hex of the SHA-256 of the UTF-8 bytes. Every Java platform must provide
     * SHA-256, so the catch is not expected to run.
     */
    public static String digest(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
