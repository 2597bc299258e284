/*
 * Imports block-only build plans from Litematica, Sponge (versions 2 and 3) and vanilla structure
 * NBT, and exports a plan as a one-region Litematica file. read checks the file's size and
 * extension, decompresses its NBT under a byte budget and passes the root to decode, which picks a
 * format reader by which top-level keys are present. Each reader checks versions, sizes and
 * palette indices, drops air and builds a BuildPlan. A missing or mistyped tag surfaces as
 * NoSuchElementException and is rethrown as an IOException. encode packs states with bits and pack
 * in the same bit layout that the Litematica reader reads back with unpack, and write saves the
 * result under a file name not yet taken.
 */
package fr.ixrerix.sanctuary.plans;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Dynamic;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import net.minecraft.SharedConstants;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Strict block-only importer and Litematica exporter. */
public final class SchematicIO {
    /**
     * Limit on the compressed file size on disk: 8 MiB.
     */
    public static final long MAX_FILE = 8_388_608L;
    /**
     * Byte budget handed to NbtAccounter, capping how much NBT may be read once decompressed: 32
     * MiB.
     */
    public static final long MAX_NBT = 33_554_432L;

    private SchematicIO() {}

    public static BuildPlan read(Path path) throws IOException {
        if (!Files.isRegularFile(path) || Files.size(path) > MAX_FILE) throw new IOException("file_limit");
        String name = path.getFileName().toString();
        // Legacy .schematic files are turned away by extension before the general format check, so
        // they get their own reason code.
        if (name.toLowerCase(Locale.ROOT).endsWith(".schematic")) throw new IOException("legacy");
        // The pattern needs at least one character before the extension, so the substring below
        // always strips only the extension and leaves a non-empty base name.
        if (!name.matches("(?i).+\\.(litematic|schem|nbt)")) throw new IOException("format");
        try {
            return decode(NbtIo.readCompressed(path, NbtAccounter.create(MAX_NBT)),
                    name.substring(0, name.lastIndexOf('.')));
        } catch (IllegalArgumentException | NoSuchElementException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Formats are told apart only by which keys exist, and the order matters: Litematica first,
     * then Sponge v3 (wrapped in "Schematic"), then Sponge v2 at the root, then vanilla's
     * lowercase keys.
     */
    public static BuildPlan decode(CompoundTag root, String name) throws IOException {
        try {
            if (root.contains("Regions")) return litematic(root, name);
            if (root.contains("Schematic")) return sponge(compound(root, "Schematic"), name);
            if (root.contains("Palette") && root.contains("BlockData")) return sponge(root, name);
            if (root.contains("palette") && root.contains("blocks")) return vanilla(root, name);
            throw new IOException("format");
        } catch (IllegalArgumentException | NoSuchElementException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * A missing key reads as 0 and passes; negative versions and versions newer than the running
     * game are rejected.
     */
    private static void dataVersion(CompoundTag tag, String key) throws IOException {
        int version = tag.getIntOr(key, 0);
        if (version < 0 || version > SharedConstants.getCurrentVersion().dataVersion().version())
            throw new IOException("newer_version");
    }

    private static BuildPlan litematic(CompoundTag root, String name) throws IOException {
        int version = integer(root, "Version");
        if (version < 4 || version > 7) throw new IOException("format_version");
        dataVersion(root, "MinecraftDataVersion");
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        CompoundTag regions = compound(root, "Regions");
        if (regions.size() < 1 || regions.size() > 128) throw new IOException("region_limit");
        long total = 0L;
        // Sorting the region names makes the order of insertion and of overlap checks the same on
        // every load.
        for (String key : new TreeSet<>(regions.keySet())) {
            CompoundTag region = compound(regions, key);
            BlockPos signed = vector(compound(region, "Size"));
            int w = Math.abs(signed.getX());
            int h = Math.abs(signed.getY());
            int d = Math.abs(signed.getZ());
            int volume = BuildPlan.volume(w, h, d);
            // The limit applies to the summed volume of all regions, not to each region alone.
            total += volume;
            if (total > BuildPlan.MAX_VOLUME) throw new IOException("size_limit");
            // A negative size means the region extends backwards from Position, so the origin
            // moves to the low corner: Position x=10 with size x=-3 gives w=3 and origin x = 10 +
            // 1 - 3 = 8, covering 8..10.
            BlockPos origin = vector(compound(region, "Position"))
                    .offset(signed.getX() < 0 ? 1 - w : 0, signed.getY() < 0 ? 1 - h : 0, signed.getZ() < 0 ? 1 - d : 0);
            List<BlockState> palette = palette(list(region, "BlockStatePalette"));
            int bits = bits(palette.size());
            long[] packed = region.getLongArray("BlockStates").orElseThrow();
            // The array must hold exactly ceil(volume * bits / 64) longs: a volume of 100 with a
            // 5-entry palette uses 3 bits, 300 bits in all, so 5 longs.
            if (packed.length != ((long) volume * bits + 63L) / 64L) throw new IOException("block_data");
            for (int i = 0; i < volume; i++) {
                int value = unpack(packed, bits, i);
                // A 3-bit field can hold up to 7 while the palette may be smaller, so each index
                // is checked against the palette size.
                if (value >= palette.size()) throw new IOException("palette_index");
                BlockState state = palette.get(value);
                // Cells run with x fastest, then z, then y: with w=4 and d=3, i=17 gives x=1, z=1,
                // y=1. encode writes the same order.
                if (!state.isAir()) put(blocks, origin.offset(i % w, i / (w * d), (i / w) % d), state);
            }
        }
        return BuildPlan.normalized(cleanName(name), blocks);
    }

    private static BuildPlan sponge(CompoundTag root, String name) throws IOException {
        int version = integer(root, "Version");
        if (version != 2 && version != 3) throw new IOException("format_version");
        dataVersion(root, "DataVersion");
        int w = integer(root, "Width");
        int h = integer(root, "Height");
        int d = integer(root, "Length");
        int volume = BuildPlan.volume(w, h, d);
        // Version 3 nests the palette and data under "Blocks" and calls the data "Data"; version 2
        // keeps both at the root as "BlockData".
        CompoundTag container = version == 3 ? compound(root, "Blocks") : root;
        CompoundTag tag = compound(container, "Palette");
        if (tag.size() < 1 || tag.size() > 65536) throw new IOException("palette_limit");
        HashMap<Integer, BlockState> palette = new HashMap<>();
        for (String key : tag.keySet()) {
            int index = integer(tag, key);
            // Palette keys are block-state strings and values are indices. put returns the old
            // mapping, so two strings claiming the same index are rejected.
            if (index < 0 || index > 65535 || palette.put(index,
                    importState(key, root.getIntOr("DataVersion", 0))) != null)
                throw new IOException("palette_index");
        }
        byte[] bytes = container.getByteArray(version == 3 ? "Data" : "BlockData").orElseThrow();
        // A rough upper bound taken before decoding; the exact byte count is checked after the
        // loop.
        if (bytes.length > 5L * volume) throw new IOException("block_data");
        ArrayList<BuildPlan.Cell> cells = new ArrayList<>();
        int offset = 0;
        for (int i = 0; i < volume; i++) {
            // Palette indices are stored as varints of at most three bytes.
            int value = 0;
            int shift = 0;
            do {
                // Stopping once shift reaches 21 allows at most three bytes (21 bits). For
                // example, bytes 0x85 0x01 decode to 5 | (1 << 7) = 133.
                if (offset >= bytes.length || shift >= 21) throw new IOException("block_data");
                int next = bytes[offset++] & 255;
                value |= (next & 127) << shift;
                shift += 7;
                if ((next & 128) == 0) break;
            } while (true);
            BlockState state = palette.get(value);
            if (state == null) throw new IOException("palette_index");
            if (!state.isAir())
                cells.add(new BuildPlan.Cell(new BlockPos(i % w, i / (w * d), (i / w) % d), state));
            // Only non-air cells count toward the block limit.
            if (cells.size() > BuildPlan.MAX_BLOCKS) throw new IOException("block_limit");
        }
        // Bytes left over after the last cell mean the data does not match the stated dimensions.
        if (offset != bytes.length) throw new IOException("block_data");
        // Sponge positions already start at zero, so the plan is built directly from the stated
        // dimensions.
        return new BuildPlan(cleanName(name), w, h, d, cells);
    }

    private static BuildPlan vanilla(CompoundTag root, String name) throws IOException {
        dataVersion(root, "DataVersion");
        ListTag size = list(root, "size");
        if (size.size() != 3) throw new IOException("size_limit");
        int w = size.getInt(0).orElseThrow();
        int h = size.getInt(1).orElseThrow();
        int d = size.getInt(2).orElseThrow();
        BuildPlan.volume(w, h, d);
        List<BlockState> palette = palette(list(root, "palette"));
        ArrayList<BuildPlan.Cell> cells = new ArrayList<>();
        ListTag tags = list(root, "blocks");
        // Caps the entry count before iterating, so a huge list is rejected without parsing each
        // entry.
        if (tags.size() > BuildPlan.MAX_VOLUME) throw new IOException("block_limit");
        for (int i = 0; i < tags.size(); i++) {
            CompoundTag block = tags.getCompound(i).orElseThrow();
            ListTag pos = list(block, "pos");
            int index = integer(block, "state");
            // Each entry needs a three-element position and a state index inside the palette.
            if (pos.size() != 3 || index < 0 || index >= palette.size()) throw new IOException("block_data");
            if (!palette.get(index).isAir())
                cells.add(new BuildPlan.Cell(new BlockPos(pos.getInt(0).orElseThrow(), pos.getInt(1).orElseThrow(), pos.getInt(2).orElseThrow()), palette.get(index)));
            if (cells.size() > BuildPlan.MAX_BLOCKS) throw new IOException("block_limit");
        }
        return new BuildPlan(cleanName(name), w, h, d, cells);
    }

    /**
     * Accepts both the Name/Properties spelling and the id/properties spelling. Each entry becomes
     * a string such as "minecraft:oak_stairs[facing=east]", or a bare id when there are no
     * properties, and is parsed with parseState.
     */
    private static List<BlockState> palette(ListTag list) throws IOException {
        if (list.isEmpty() || list.size() > 65536) throw new IOException("palette_limit");
        ArrayList<BlockState> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i).orElseThrow();
            String id = entry.getString("Name").or(() -> entry.getString("id")).orElseThrow();
            CompoundTag properties = entry.getCompound("Properties").orElseGet(() -> entry.getCompoundOrEmpty("properties"));
            ArrayList<String> pairs = new ArrayList<>();
            for (String key : properties.keySet())
                pairs.add(key + "=" + properties.getString(key).orElseThrow());
            result.add(parseState(id + (pairs.isEmpty() ? "" : "[" + String.join(",", pairs) + "]")));
        }
        return result;
    }

    /**
     * A state string from a file of another data version goes through the game's data fixer before
     * parsing. A missing version (0) or the current version skips fixing.
     */
    private static BlockState importState(String value, int version) throws IOException {
        int current = SharedConstants.getCurrentVersion().dataVersion().version();
        if (version <= 0 || version == current) return parseState(value);
        // Only lowercase ids and simple key=value lists pass, so the string can be split into an
        // NBT Name and Properties without a full parser.
        if (value.length() > 1024 || !value.matches("[a-z0-9_.:-]+(?:\\[[a-z0-9_,=.-]+\\])?"))
            throw new IOException("block_state: " + value);
        CompoundTag state = new CompoundTag();
        int bracket = value.indexOf('[');
        state.putString("Name", bracket < 0 ? value : value.substring(0, bracket));
        if (bracket >= 0) {
            CompoundTag properties = new CompoundTag();
            for (String pair : value.substring(bracket + 1, value.length() - 1).split(",")) {
                // The limit of -1 keeps trailing empty parts, so "facing=" yields an empty value
                // and is rejected; pairs without "=" and repeated keys are rejected as well.
                String[] parts = pair.split("=", -1);
                if (parts.length != 2 || parts[1].isEmpty() || properties.contains(parts[0]))
                    throw new IOException("block_state: " + value);
                properties.putString(parts[0], parts[1]);
            }
            state.put("Properties", properties);
        }
        try {
            Dynamic<Tag> fixed = DataFixers.getDataFixer().update(References.BLOCK_STATE,
                    new Dynamic<>(NbtOps.INSTANCE, state), version, current);
            if (!(fixed.getValue() instanceof CompoundTag tag))
                throw new IOException("block_state: " + value);
            ListTag entries = new ListTag();
            entries.add(tag);
            // The fixed compound is parsed by reusing palette on a one-entry list, which yields
            // exactly one state.
            return palette(entries).getFirst();
        } catch (RuntimeException e) {
            throw new IOException("block_state: " + value, e);
        }
    }

    public static BlockState parseState(String value) throws IOException {
        if (value.length() > 1024) throw new IOException("block_state");
        try {
            StringReader reader = new StringReader(value);
            var parsed = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, reader, false);
            // Text left after a valid state, as in "stone junk", makes the whole value invalid.
            if (reader.canRead()) throw new IOException("block_state");
            return parsed.blockState();
        } catch (CommandSyntaxException e) {
            throw new IOException("unknown_block: " + value, e);
        }
    }

    /**
     * Adds one Litematica block to the map. Coordinates are widened to long before Math.abs, so
     * Integer.MIN_VALUE cannot overflow, and each axis must stay within one million.
     */
    private static void put(Map<BlockPos, BlockState> blocks, BlockPos pos, BlockState state) throws IOException {
        if (Math.abs((long) pos.getX()) > 1_000_000L || Math.abs((long) pos.getY()) > 1_000_000L
                || Math.abs((long) pos.getZ()) > 1_000_000L) throw new IOException("size_limit");
        BlockState previous = blocks.putIfAbsent(pos, state);
        // Overlapping regions may place the same state at one position; only a different state
        // there counts as an overlap.
        if (previous != null && previous != state) throw new IOException("overlap");
        if (blocks.size() > BuildPlan.MAX_BLOCKS) throw new IOException("block_limit");
    }

    public static CompoundTag encode(BuildPlan plan) {
        ArrayList<BlockState> palette = new ArrayList<>();
        // Air takes index 0, so cells never written stay zero in the packed array and read back as
        // air. The other states get indices in order of first appearance.
        palette.add(Blocks.AIR.defaultBlockState());
        HashMap<BlockState, Integer> ids = new HashMap<>();
        ids.put(palette.getFirst(), 0);
        for (BuildPlan.Cell cell : plan.cells())
            if (!ids.containsKey(cell.state())) {
                ids.put(cell.state(), palette.size());
                palette.add(cell.state());
            }
        int bits = bits(palette.size());
        int volume = BuildPlan.volume(plan.width(), plan.height(), plan.depth());
        // The product is taken in long so that volume * bits cannot overflow before dividing.
        long[] packed = new long[(int) (((long) volume * bits + 63L) / 64L)];
        for (BuildPlan.Cell cell : plan.cells())
            pack(packed, bits, (cell.pos().getY() * plan.depth() + cell.pos().getZ()) * plan.width()
                    + cell.pos().getX(), ids.get(cell.state()));
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            // Blocks with a single state get only a Name, which the palette reader accepts through
            // its empty-properties fallback.
            if (!state.isSingletonState()) {
                CompoundTag properties = new CompoundTag();
                state.getValues().forEach(value -> properties.putString(value.property().getName(), value.valueName()));
                tag.put("Properties", properties);
            }
            paletteTag.add(tag);
        }
        CompoundTag region = new CompoundTag();
        region.put("Position", vector(BlockPos.ZERO));
        region.put("Size", vector(new BlockPos(plan.width(), plan.height(), plan.depth())));
        region.put("BlockStatePalette", paletteTag);
        region.putLongArray("BlockStates", packed);
        for (String key : List.of("Entities", "TileEntities", "PendingBlockTicks", "PendingFluidTicks"))
            region.put(key, new ListTag());
        CompoundTag regions = new CompoundTag();
        regions.put("Main", region);
        CompoundTag metadata = new CompoundTag();
        metadata.putString("Name", plan.name());
        metadata.putString("Author", "Sanctuary");
        metadata.putString("Description", "Block-only plan — Sanctuary beta.072");
        metadata.putInt("RegionCount", 1);
        metadata.putInt("TotalBlocks", plan.cells().size());
        metadata.putInt("TotalVolume", volume);
        metadata.putLong("TimeCreated", System.currentTimeMillis());
        metadata.putLong("TimeModified", System.currentTimeMillis());
        metadata.put("EnclosingSize", vector(new BlockPos(plan.width(), plan.height(), plan.depth())));
        CompoundTag root = new CompoundTag();
        // Version 6 lies inside the 4 to 7 range that the Litematica reader accepts, so exported
        // files can be imported again.
        root.putInt("Version", 6);
        root.putInt("SubVersion", 1);
        root.putInt("MinecraftDataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        root.put("Metadata", metadata);
        root.put("Regions", regions);
        return root;
    }

    public static Path write(BuildPlan plan, Path directory) throws IOException {
        Files.createDirectories(directory);
        // Every character outside letters, digits, underscore and hyphen becomes "_": "My House!"
        // becomes "My_House_".
        String base = plan.name().replaceAll("[^a-zA-Z0-9_-]", "_");
        // Tries base, base-1, and so on up to base-9999. CREATE_NEW never overwrites an existing
        // file: FileAlreadyExistsException moves on to the next suffix, and any other IOException
        // propagates.
        for (int i = 0; i < 10_000; i++) {
            Path file = directory.resolve(base + (i == 0 ? "" : "-" + i) + ".litematic");
            try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW)) {
                NbtIo.writeCompressed(encode(plan), out);
                return file;
            } catch (FileAlreadyExistsException ignored) {}
        }
        throw new IOException("file_limit");
    }

    /**
     * Number of bits needed for indices 0..size-1, with at least 2: size 5 gives 3, size 65536
     * gives 16, and sizes 1 and 2 both give 2.
     */
    public static int bits(int size) { return Math.max(2, 32 - Integer.numberOfLeadingZeros(size - 1)); }

    /**
     * A value may straddle two longs. With 3 bits, index 21 starts at bit 63, so one bit comes
     * from words[0] and two from words[1], shifted into place before masking.
     */
    public static int unpack(long[] words, int bits, int index) {
        long bit = (long) index * bits;
        int word = (int) (bit >>> 6);
        int shift = (int) (bit & 63L);
        long value = words[word] >>> shift;
        if (shift + bits > 64) value |= words[word + 1] << (64 - shift);
        return (int) (value & ((1L << bits) - 1L));
    }

    /**
     * Mirrors unpack: the low part goes into the starting word and any overflow into the next. The
     * value must fit in bits and its slot must still be zero.
     */
    public static void pack(long[] words, int bits, int index, int value) {
        long bit = (long) index * bits;
        int word = (int) (bit >>> 6);
        int shift = (int) (bit & 63L);
        words[word] |= ((long) value) << shift;
        if (shift + bits > 64) words[word + 1] |= ((long) value) >>> (64 - shift);
    }

    private static String cleanName(String name) {
        // A blank name becomes "Plan", and longer names are cut to 128 characters.
        return name.isBlank() ? "Plan" : name.substring(0, Math.min(128, name.length()));
    }

    /**
     * These helpers throw NoSuchElementException when a key is missing or has the wrong type; read
     * and decode turn that into an IOException.
     */
    private static CompoundTag compound(CompoundTag t, String key) { return t.getCompound(key).orElseThrow(); }
    private static ListTag list(CompoundTag t, String key) { return t.getList(key).orElseThrow(); }
    private static int integer(CompoundTag t, String key) { return t.getInt(key).orElseThrow(); }
    private static BlockPos vector(CompoundTag t) { return new BlockPos(integer(t, "x"), integer(t, "y"), integer(t, "z")); }

    /**
     * Writes the same x, y and z keys that the reading vector helper expects, so exported
     * positions and sizes load back unchanged.
     */
    private static CompoundTag vector(BlockPos p) {
        CompoundTag t = new CompoundTag();
        t.putInt("x", p.getX()); t.putInt("y", p.getY()); t.putInt("z", p.getZ());
        return t;
    }
}
