/*
 * Holds either one heritage site or one route segment from HeritagePlan19 as a structure piece
 * whose bounding box is computed from that geometry. On save the geometry is written as an NBT
 * compound under "SanctuaryHeritage". On load the strict decoders rebuild it, rejecting any
 * deviation in key sets, tag types, list lengths, identifiers or horizontal coordinates, and then
 * require the saved bounding box to equal the one recomputed from the decoded geometry. During
 * generation, postProcess passes HeritageRenderer19 a block writer that shifts the renderer's
 * local offsets by the piece's minimum corner and places only blocks inside both the piece box and
 * the clip box.
 */
package fr.ixrerix.sanctuary.worldgen.heritage;

import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Carries a generation-19 heritage site or route segment as a structure piece, saving its
 * complete geometry with the piece.
 */
public final class HeritagePiece19 extends StructurePiece {
    /**
     * These are the exact key sets the decoders demand. Whole key sets are compared, so a tag with
     * one extra or one missing key is rejected. They mirror what header, encodeSite and
     * encodeSegment write, so a change to the encoders needs the matching change here.
     */
    private static final Set<String> SITE_KEYS = Set.of(
            "Schema", "Type", "Id", "Kind", "MinX", "FloorY", "MinZ", "Width", "Depth", "Height",
            "Facing", "Seed", "FoundationDepth", "Supports", "Entry");
    private static final Set<String> ROUTE_KEYS = Set.of(
            "Schema", "Type", "Id", "FromId", "ToId", "Kind", "StartChunkX", "StartChunkZ",
            "Cells", "Seed");
    private static final Set<String> SUPPORT_KEYS = Set.of("X", "MinY", "Z", "MaxY");
    private static final Set<String> ENTRY_KEYS = Set.of("X", "Y", "Z", "Facing");
    private static final Set<String> CELL_KEYS = Set.of(
            "X", "FloorY", "Z", "FoundationDepth", "Rail", "RailPresent");
    /**
     * Exactly one of these is non-null. Each geometry constructor sets one and nulls the other,
     * and the loading constructor does the same by the saved Type, so isSite tells which case
     * applies.
     */
    private final HeritagePlan19.Site site;
    private final HeritagePlan19.Segment segment;

    /**
     * The piece gets depth 0 and a box from bounds(site). setOrientation(null) leaves coordinates
     * untransformed, so placeBlock in postProcess receives world positions exactly as given.
     */
    public HeritagePiece19(HeritagePlan19.Site site) {
        super(HeritageStructures19.PIECE, 0, bounds(site));
        this.site = site;
        this.segment = null;
        this.setOrientation(null);
    }

    public HeritagePiece19(HeritagePlan19.Segment segment) {
        super(HeritageStructures19.PIECE, 0, bounds(segment));
        this.site = null;
        this.segment = segment;
        this.setOrientation(null);
    }

    /**
     * Rebuilds a piece from saved chunk data. super reads the common piece fields, including the
     * bounding box; the heritage payload is then decoded by its Type, SITE or ROUTE. A missing
     * payload or any other Type throws IllegalArgumentException.
     */
    public HeritagePiece19(
            StructurePieceSerializationContext context, CompoundTag tag) {
        super(HeritageStructures19.PIECE, tag);
        CompoundTag payload = tag.getCompound("SanctuaryHeritage")
                .orElseThrow(() -> new IllegalArgumentException("Missing saved heritage geometry"));
        String type = string(payload, "Type");
        if (type.equals("SITE")) {
            site = decodeSite(payload);
            segment = null;
        } else if (type.equals("ROUTE")) {
            site = null;
            segment = decodeSegment(payload);
        } else {
            throw new IllegalArgumentException("Unknown heritage piece type");
        }
        // Cross-checks the box the superclass loaded against one recomputed from the decoded
        // geometry, so a payload that no longer matches its saved box is rejected rather than
        // rendered with mismatched clipping.
        if (!getBoundingBox().equals(isSite() ? bounds(site) : bounds(segment))) {
            throw new IllegalArgumentException(
                    "Heritage geometry disagrees with its saved native bounds");
        }
        this.setOrientation(null);
    }

    public boolean isSite() {
        return site != null;
    }

    /**
     * The typed accessors throw IllegalStateException when asked for the other case, so callers
     * check isSite first.
     */
    public HeritagePlan19.Site site() {
        if (site == null) {
            throw new IllegalStateException("This heritage piece is a route");
        }
        return site;
    }

    public HeritagePlan19.Segment segment() {
        if (segment == null) {
            throw new IllegalStateException("This heritage piece is a site");
        }
        return segment;
    }

    /**
     * A site locates at its entry. A route locates one block above the floor of its first cell,
     * which assumes the segment has at least one cell.
     */
    @Override
    public BlockPos getLocatorPosition() {
        if (isSite()) {
            return locator(site);
        }
        var first = segment.cells().getFirst();
        return new BlockPos(first.x(), first.floorY() + 1, first.z());
    }

    public static BlockPos locator(HeritagePlan19.Site site) {
        return new BlockPos(site.entry().x(), site.entry().y(), site.entry().z());
    }

    @Override
    protected void addAdditionalSaveData(
            StructurePieceSerializationContext context, CompoundTag tag) {
        // Only the payload is added here; the superclass writes the shared piece fields, such as
        // the bounding box, into the same tag.
        tag.put("SanctuaryHeritage", isSite() ? encodeSite(site) : encodeSegment(segment));
    }

    /** Encodes a heritage site's full geometry. */
    public static CompoundTag encodeSite(HeritagePlan19.Site site) {
        // header supplies Schema, Type, Id, Kind and Seed. Together with the eight ints, Entry and
        // Supports this yields exactly the fifteen SITE_KEYS.
        CompoundTag tag = header("SITE", site.id(), site.kind().name(), site.seed());
        tag.putInt("MinX", site.minX());
        tag.putInt("FloorY", site.floorY());
        tag.putInt("MinZ", site.minZ());
        tag.putInt("Width", site.width());
        tag.putInt("Depth", site.depth());
        tag.putInt("Height", site.height());
        tag.putInt("Facing", site.facing());
        tag.putInt("FoundationDepth", site.foundationDepth());
        CompoundTag entry = new CompoundTag();
        entry.putInt("X", site.entry().x());
        entry.putInt("Y", site.entry().y());
        entry.putInt("Z", site.entry().z());
        entry.putInt("Facing", site.entry().facing());
        tag.put("Entry", entry);
        // Supports keep their list order; decodeSite rebuilds them in the same order and accepts
        // at most nine.
        ListTag supports = new ListTag();
        for (HeritagePlan19.Support support : site.supports()) {
            CompoundTag value = new CompoundTag();
            value.putInt("X", support.x());
            value.putInt("MinY", support.minY());
            value.putInt("Z", support.z());
            value.putInt("MaxY", support.maxY());
            supports.add(value);
        }
        tag.put("Supports", supports);
        return tag;
    }

    /** Encodes a route segment with its cells in order. */
    public static CompoundTag encodeSegment(HeritagePlan19.Segment segment) {
        CompoundTag tag = header("ROUTE", segment.id(), segment.kind().name(), segment.seed());
        tag.putString("FromId", segment.fromId());
        tag.putString("ToId", segment.toId());
        tag.putInt("StartChunkX", segment.startChunkX());
        tag.putInt("StartChunkZ", segment.startChunkZ());
        // Cells are written in segment order. Rail is stored by enum name and RailPresent via
        // putBoolean, which stores a byte that decodeSegment reads back as 0 or 1.
        ListTag cells = new ListTag();
        for (HeritagePlan19.Cell cell : segment.cells()) {
            CompoundTag value = new CompoundTag();
            value.putInt("X", cell.x());
            value.putInt("FloorY", cell.floorY());
            value.putInt("Z", cell.z());
            value.putInt("FoundationDepth", cell.foundationDepth());
            value.putString("Rail", cell.rail().name());
            value.putBoolean("RailPresent", cell.railPresent());
            cells.add(value);
        }
        tag.put("Cells", cells);
        return tag;
    }

    /** Decodes only the exact saved-geometry schema emitted by this heritage subsystem. */
    public static HeritagePlan19.Site decodeSite(CompoundTag tag) {
        // Structure is validated before any value is built: first the whole key set, Schema 19 and
        // Type SITE, then Entry must be a compound with exactly X, Y, Z and Facing.
        schema(tag, "SITE", SITE_KEYS);
        CompoundTag entry = compound(tag, "Entry", ENTRY_KEYS);
        // A list of ten supports exceeds the maximum of nine and is rejected. Each element must be
        // a compound with exactly the four support keys.
        ListTag saved = list(tag, "Supports", 9);
        ArrayList<HeritagePlan19.Support> supports = new ArrayList<>();
        for (Tag value : saved) {
            CompoundTag support = element(value, SUPPORT_KEYS);
            supports.add(new HeritagePlan19.Support(
                    coordinate(support, "X"),
                    integer(support, "MinY"),
                    coordinate(support, "Z"),
                    integer(support, "MaxY")));
        }
        // Only X and Z values pass the coordinate range check; Y values, sizes and facings are
        // only type-checked here. An unknown Kind name makes Enum.valueOf throw
        // IllegalArgumentException, like the other failures.
        return new HeritagePlan19.Site(
                id(tag, "Id"),
                HeritagePlan19.Kind.valueOf(string(tag, "Kind")),
                coordinate(tag, "MinX"),
                integer(tag, "FloorY"),
                coordinate(tag, "MinZ"),
                integer(tag, "Width"),
                integer(tag, "Depth"),
                integer(tag, "Height"),
                integer(tag, "Facing"),
                seed(tag),
                integer(tag, "FoundationDepth"),
                supports,
                new HeritagePlan19.Entry(
                        coordinate(entry, "X"),
                        integer(entry, "Y"),
                        coordinate(entry, "Z"),
                        integer(entry, "Facing")));
    }

    /** Decodes only the exact saved route schema emitted by this subsystem. */
    public static HeritagePlan19.Segment decodeSegment(CompoundTag tag) {
        schema(tag, "ROUTE", ROUTE_KEYS);
        // At most 256 cells are accepted, and an empty list passes this check.
        ListTag saved = list(tag, "Cells", 256);
        ArrayList<HeritagePlan19.Cell> cells = new ArrayList<>();
        for (Tag value : saved) {
            CompoundTag cell = element(value, CELL_KEYS);
            // NBT type id 1 is the byte tag that putBoolean writes. Values other than 0 and 1 are
            // refused rather than read as true.
            type(cell, "RailPresent", (byte) 1);
            byte present = cell.getByte("RailPresent").orElseThrow();
            if (present != 0 && present != 1) {
                throw new IllegalArgumentException("Invalid saved rail presence");
            }
            cells.add(new HeritagePlan19.Cell(
                    coordinate(cell, "X"),
                    integer(cell, "FloorY"),
                    coordinate(cell, "Z"),
                    integer(cell, "FoundationDepth"),
                    HeritagePlan19.Rail.valueOf(string(cell, "Rail")),
                    present == 1));
        }
        String from = id(tag, "FromId");
        String to = id(tag, "ToId");
        HeritagePlan19.RouteKind kind =
                HeritagePlan19.RouteKind.valueOf(string(tag, "Kind"));
        // A route whose two ends share an identifier loads only with Kind PATH. Equal FromId and
        // ToId with any other kind throw.
        if (from.equals(to) && kind != HeritagePlan19.RouteKind.PATH) {
            throw new IllegalArgumentException(
                    "Only a local pedestrian landing may join a destination to itself");
        }
        return new HeritagePlan19.Segment(
                id(tag, "Id"), from, to, kind,
                integer(tag, "StartChunkX"), integer(tag, "StartChunkZ"), cells, seed(tag));
    }

    private static CompoundTag header(String type, String id, String kind, long seed) {
        CompoundTag value = new CompoundTag();
        // Schema is fixed at 19, the only value schema accepts on load.
        value.putInt("Schema", 19);
        value.putString("Type", type);
        value.putString("Id", id);
        value.putString("Kind", kind);
        value.putLong("Seed", seed);
        return value;
    }

    private static void schema(CompoundTag tag, String expected, Set<String> keys) {
        // The checks short-circuit with the key-set comparison first, so integer and string only
        // run on tags known to have Schema and Type. A wrong tag type there still throws from
        // type.
        if (!tag.keySet().equals(keys) || integer(tag, "Schema") != 19
                || !string(tag, "Type").equals(expected)) {
            throw new IllegalArgumentException("Unsupported or incomplete saved heritage schema");
        }
    }

    private static CompoundTag compound(CompoundTag tag, String key, Set<String> keys) {
        // Tag type 10 is a compound; element then checks its key set.
        type(tag, key, (byte) 10);
        return element(tag.get(key), keys);
    }

    private static CompoundTag element(Tag tag, Set<String> keys) {
        // Anything that is not a compound, or is a compound with a different key set, is rejected.
        if (tag instanceof CompoundTag value && value.keySet().equals(keys)) {
            return value;
        }
        throw new IllegalArgumentException("Unsupported or incomplete saved heritage element");
    }

    private static ListTag list(CompoundTag tag, String key, int maximum) {
        type(tag, key, (byte) 9);
        // type has already confirmed id 9, a list tag, so orElseThrow here finds a value before
        // the size limit is applied.
        ListTag value = tag.getList(key).orElseThrow();
        if (value.size() > maximum) {
            throw new IllegalArgumentException("Oversized saved heritage list");
        }
        return value;
    }

    private static long seed(CompoundTag tag) {
        type(tag, "Seed", (byte) 4);
        return tag.getLong("Seed").orElseThrow();
    }

    private static String id(CompoundTag tag, String key) {
        String value = string(tag, key);
        // Identifiers must be non-blank and at most 128 characters, so an empty or whitespace-only
        // Id is rejected.
        if (value.isBlank() || value.length() > 128) {
            throw new IllegalArgumentException("Invalid saved heritage identifier");
        }
        return value;
    }

    private static String string(CompoundTag tag, String key) {
        type(tag, key, (byte) 8);
        return tag.getString(key).orElseThrow();
    }

    private static int coordinate(CompoundTag tag, String key) {
        int value = integer(tag, key);
        // Horizontal coordinates must lie within plus or minus 30,000,000; for example, 30,000,001
        // throws.
        if (value < -30000000
                || value > 30000000) {
            throw new IllegalArgumentException("Heritage coordinate outside world bounds");
        }
        return value;
    }

    private static int integer(CompoundTag tag, String key) {
        type(tag, key, (byte) 3);
        return tag.getInt(key).orElseThrow();
    }

    private static void type(CompoundTag tag, String key, byte id) {
        // Every typed read goes through here. A missing key, or a tag of another NBT type id (1
        // byte, 3 int, 4 long, 8 string, 9 list, 10 compound), throws with the key name, so the
        // getters that follow can call orElseThrow.
        if (tag.get(key) == null || tag.get(key).getId() != id) {
            throw new IllegalArgumentException("Invalid saved heritage field: " + key);
        }
    }

    @Override
    public void postProcess(
            WorldGenLevel level,
            StructureManager structureManager,
            ChunkGenerator chunkGenerator,
            RandomSource random,
            BoundingBox clip,
            ChunkPos chunkPos,
            BlockPos pivot) {
        // The renderer's offsets are relative to this corner: a site's minX, floorY and minZ, or a
        // segment's minX, minY and minZ.
        int x0 = isSite() ? site.minX() : segment.minX();
        int y0 = isSite() ? site.floorY() : segment.minY();
        int z0 = isSite() ? site.minZ() : segment.minZ();
        LostCityRenderer.BlockWriter writer = new LostCityRenderer.BlockWriter() {
            private BlockPos world(int x, int y, int z) {
                // addExact turns int overflow into ArithmeticException instead of wrapping. For
                // example, corner (100, 64, -20) with offset (2, 1, 3) gives world (102, 65, -17).
                return new BlockPos(
                        Math.addExact(x0, x), Math.addExact(y0, y), Math.addExact(z0, z));
            }

            @Override
            public void set(int x, int y, int z, BlockState state) {
                BlockPos position = world(x, y, z);
                // Blocks outside the piece's own box or outside the clip box being generated are
                // dropped. A piece spanning several chunks therefore writes only the part inside
                // the current clip on each postProcess call.
                if (getBoundingBox().isInside(position) && clip.isInside(position)) {
                    placeBlock(level, state, position.getX(), position.getY(), position.getZ(), clip);
                }
            }

            @Override
            public void chest(
                    int x, int y, int z, ResourceKey<LootTable> table, long chestSeed) {
                BlockPos position = world(x, y, z);
                if (getBoundingBox().isInside(position) && clip.isInside(position)) {
                    // Each chest's loot uses a random seeded from chestSeed, so the same seed
                    // gives the same contents regardless of the generation random passed to
                    // postProcess.
                    createChest(
                            level,
                            clip,
                            RandomSource.create(chestSeed),
                            position,
                            table,
                            null);
                }
            }
        };
        // Rendering runs inside HeritageStructures19.placing and dispatches to the site or segment
        // renderer with the clipped writer.
        HeritageStructures19.placing(() -> {
            if (isSite()) {
                HeritageRenderer19.render(site, writer);
            } else {
                HeritageRenderer19.renderSegment(segment, writer);
            }
        });
    }

    /**
     * The same method sets the box at construction and verifies it on load. Changing how it is
     * computed makes previously saved pieces fail the equality check in the loading constructor.
     */
    public static BoundingBox bounds(HeritagePlan19.Site site) {
        return new BoundingBox(
                site.minX(), site.boundsMinY(), site.minZ(),
                site.maxX(), site.boundsMaxY(), site.maxZ());
    }

    /**
     * The segment box comes from the segment's own extent accessors, on the same terms as the site
     * box, including the load-time equality check.
     */
    public static BoundingBox bounds(HeritagePlan19.Segment segment) {
        return new BoundingBox(
                segment.minX(), segment.boundsMinY(), segment.minZ(),
                segment.maxX(), segment.boundsMaxY(), segment.maxZ());
    }
}
