/*
 * Holds one heritage site or one route segment as a structure piece, saves it to NBT under
 * "SanctuaryHeritage", rebuilds it on load and draws it during postProcess through
 * HeritageRenderer21. Both building constructors derive the bounding box from the geometry. The
 * loading constructor decodes the payload and rejects it if the recomputed box differs from the
 * saved one. Encoders write the key sets that the decoders then demand exactly, and each drawn
 * block is mapped from piece-relative offsets to world coordinates and dropped unless it lies
 * inside both the piece box and the chunk clip.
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

public final class HeritagePiece21 extends StructurePiece {
    /**
     * Decoded compounds must carry exactly these keys, no more and no fewer, because schema and
     * element compare whole key sets with equals; a field added to an encoder without adding its
     * name here makes every newly saved piece fail to load.
     */
    private static final Set<String> SITE_KEYS = Set.of("Schema", "Type", "Id", "Kind", "MinX", "FloorY", "MinZ", "Width", "Depth", "Height", "Facing", "Seed", "FoundationDepth", "Supports", "Entry");
    private static final Set<String> ROUTE_KEYS = Set.of("Schema", "Type", "Id", "FromId", "ToId", "Kind", "StartChunkX", "StartChunkZ", "Cells", "Seed");
    private static final Set<String> SUPPORT_KEYS = Set.of("X", "MinY", "Z", "MaxY");
    private static final Set<String> ENTRY_KEYS = Set.of("X", "Y", "Z", "Facing");
    private static final Set<String> CELL_KEYS = Set.of("X", "FloorY", "Z", "FoundationDepth", "Rail", "RailPresent");
    /**
     * Exactly one of site and segment is non-null; isSite tests site, and the site() and segment()
     * accessors throw when asked for the other kind.
     */
    private final HeritagePlan19.Site site;
    private final HeritagePlan19.Segment segment;

    /**
     * A null orientation makes the inherited placeBlock use renderer coordinates without rotating
     * or mirroring them.
     */
    public HeritagePiece21(HeritagePlan19.Site site) {
        super(HeritageStructures19.PIECE21, 0, bounds(site));
        this.site = site; segment = null; setOrientation(null);
    }

    public HeritagePiece21(HeritagePlan19.Segment segment) {
        super(HeritageStructures19.PIECE21, 0, bounds(segment));
        site = null; this.segment = segment; setOrientation(null);
    }

    /**
     * Rebuilds a saved piece: the superclass reads the stored box, a missing payload throws, and
     * Type picks which decoder runs.
     */
    public HeritagePiece21(StructurePieceSerializationContext context, CompoundTag tag) {
        super(HeritageStructures19.PIECE21, tag);
        CompoundTag payload = tag.getCompound("SanctuaryHeritage").orElseThrow(() -> new IllegalArgumentException("Missing saved heritage geometry"));
        String type = string(payload, "Type");
        if (type.equals("SITE")) { site = decodeSite(payload); segment = null; }
        else if (type.equals("ROUTE")) { site = null; segment = decodeSegment(payload); }
        else throw new IllegalArgumentException("Unknown heritage piece type");
        // Guards that geometry and box agree, since postProcess discards every block outside the
        // box; a mismatch would silently cut parts of the drawing.
        if (!getBoundingBox().equals(isSite() ? bounds(site) : bounds(segment))) throw new IllegalArgumentException("Heritage geometry disagrees with its saved native bounds");
        setOrientation(null);
    }

    public boolean isSite() { return site != null; }
    public HeritagePlan19.Site site() { if (site == null) throw new IllegalStateException("This heritage piece is a route"); return site; }
    public HeritagePlan19.Segment segment() { if (segment == null) throw new IllegalStateException("This heritage piece is a site"); return segment; }
    /**
     * A route's locator is one block above the floor of its first cell.
     */
    @Override public BlockPos getLocatorPosition() { if (isSite()) return locator(site); HeritagePlan19.Cell cell = segment.cells().getFirst(); return new BlockPos(cell.x(), cell.floorY() + 1, cell.z()); }
    public static BlockPos locator(HeritagePlan19.Site site) { return new BlockPos(site.entry().x(), site.entry().y(), site.entry().z()); }
    @Override protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) { tag.put("SanctuaryHeritage", isSite() ? encodeSite(site) : encodeSegment(segment)); }

    public static CompoundTag encodeSite(HeritagePlan19.Site site) {
        CompoundTag tag = header("SITE", site.id(), site.kind().name(), site.seed());
        tag.putInt("MinX", site.minX()); tag.putInt("FloorY", site.floorY()); tag.putInt("MinZ", site.minZ()); tag.putInt("Width", site.width());
        tag.putInt("Depth", site.depth()); tag.putInt("Height", site.height()); tag.putInt("Facing", site.facing()); tag.putInt("FoundationDepth", site.foundationDepth());
        CompoundTag entry = new CompoundTag(); entry.putInt("X", site.entry().x()); entry.putInt("Y", site.entry().y()); entry.putInt("Z", site.entry().z()); entry.putInt("Facing", site.entry().facing()); tag.put("Entry", entry);
        ListTag supports = new ListTag(); for (HeritagePlan19.Support support : site.supports()) { CompoundTag value = new CompoundTag(); value.putInt("X", support.x()); value.putInt("MinY", support.minY()); value.putInt("Z", support.z()); value.putInt("MaxY", support.maxY()); supports.add(value); }
        tag.put("Supports", supports); return tag;
    }

    public static CompoundTag encodeSegment(HeritagePlan19.Segment segment) {
        CompoundTag tag = header("ROUTE", segment.id(), segment.kind().name(), segment.seed());
        tag.putString("FromId", segment.fromId()); tag.putString("ToId", segment.toId()); tag.putInt("StartChunkX", segment.startChunkX()); tag.putInt("StartChunkZ", segment.startChunkZ());
        // Rail is stored by enum name; putBoolean stores RailPresent as a byte 1 or 0, which the
        // decoder checks for.
        ListTag cells = new ListTag(); for (HeritagePlan19.Cell cell : segment.cells()) { CompoundTag value = new CompoundTag(); value.putInt("X", cell.x()); value.putInt("FloorY", cell.floorY()); value.putInt("Z", cell.z()); value.putInt("FoundationDepth", cell.foundationDepth()); value.putString("Rail", cell.rail().name()); value.putBoolean("RailPresent", cell.railPresent()); cells.add(value); }
        tag.put("Cells", cells); return tag;
    }

    public static HeritagePlan19.Site decodeSite(CompoundTag tag) {
        schema(tag, "SITE", SITE_KEYS);
        // More than 9 saved supports is rejected as oversized; an empty list is accepted.
        CompoundTag entry = compound(tag, "Entry", ENTRY_KEYS); ListTag saved = list(tag, "Supports", 9);
        ArrayList<HeritagePlan19.Support> supports = new ArrayList<>();
        // X and Z go through coordinate and are range-checked, while the Y bounds only have to be
        // ints.
        for (Tag value : saved) { CompoundTag support = element(value, SUPPORT_KEYS); supports.add(new HeritagePlan19.Support(coordinate(support, "X"), integer(support, "MinY"), coordinate(support, "Z"), integer(support, "MaxY"))); }
        return new HeritagePlan19.Site(id(tag, "Id"), HeritagePlan19.Kind.valueOf(string(tag, "Kind")), coordinate(tag, "MinX"), integer(tag, "FloorY"), coordinate(tag, "MinZ"), integer(tag, "Width"), integer(tag, "Depth"), integer(tag, "Height"), integer(tag, "Facing"), seed(tag), integer(tag, "FoundationDepth"), supports, new HeritagePlan19.Entry(coordinate(entry, "X"), integer(entry, "Y"), coordinate(entry, "Z"), integer(entry, "Facing")));
    }

    public static HeritagePlan19.Segment decodeSegment(CompoundTag tag) {
        schema(tag, "ROUTE", ROUTE_KEYS);
        ListTag saved = list(tag, "Cells", 256); ArrayList<HeritagePlan19.Cell> cells = new ArrayList<>();
        // RailPresent must be a byte tag (type id 1) holding 0 or 1; a saved byte of 2 throws
        // instead of being read as true.
        for (Tag value : saved) { CompoundTag cell = element(value, CELL_KEYS); type(cell, "RailPresent", (byte) 1); byte present = cell.getByte("RailPresent").orElseThrow(); if (present != 0 && present != 1) throw new IllegalArgumentException("Invalid saved rail presence"); cells.add(new HeritagePlan19.Cell(coordinate(cell, "X"), integer(cell, "FloorY"), coordinate(cell, "Z"), integer(cell, "FoundationDepth"), HeritagePlan19.Rail.valueOf(string(cell, "Rail")), present == 1)); }
        String from = id(tag, "FromId"), to = id(tag, "ToId"); HeritagePlan19.RouteKind kind = HeritagePlan19.RouteKind.valueOf(string(tag, "Kind"));
        // A segment may start and end at the same id only when its kind is PATH; any other kind
        // joining an id to itself throws.
        if (from.equals(to) && kind != HeritagePlan19.RouteKind.PATH) throw new IllegalArgumentException("Only a local pedestrian landing may join a destination to itself");
        return new HeritagePlan19.Segment(id(tag, "Id"), from, to, kind, integer(tag, "StartChunkX"), integer(tag, "StartChunkZ"), cells, seed(tag));
    }

    /**
     * Writes the shared fields both decoders check, with the schema number fixed at 21.
     */
    private static CompoundTag header(String type, String id, String kind, long seed) { CompoundTag value = new CompoundTag(); value.putInt("Schema", 21); value.putString("Type", type); value.putString("Id", id); value.putString("Kind", kind); value.putLong("Seed", seed); return value; }
    /**
     * Fails on any key-set difference, a schema other than 21, or the wrong Type; a ROUTE payload
     * given to decodeSite fails on its key set before Type is even read.
     */
    private static void schema(CompoundTag tag, String expected, Set<String> keys) { if (!tag.keySet().equals(keys) || integer(tag, "Schema") != 21 || !string(tag, "Type").equals(expected)) throw new IllegalArgumentException("Unsupported or incomplete saved heritage schema"); }
    /**
     * Requires a compound tag (type id 10) at the key, then applies the same exact key check as
     * list elements.
     */
    private static CompoundTag compound(CompoundTag tag, String key, Set<String> keys) { type(tag, key, (byte) 10); return element(tag.get(key), keys); }
    private static CompoundTag element(Tag tag, Set<String> keys) { if (!(tag instanceof CompoundTag value) || !value.keySet().equals(keys)) throw new IllegalArgumentException("Unsupported or incomplete saved heritage element"); return value; }
    /**
     * Checks for a list tag (type id 9) and a size cap; the element type is not checked here, but
     * element() rejects any entry that is not a compound with the expected keys.
     */
    private static ListTag list(CompoundTag tag, String key, int maximum) { type(tag, key, (byte) 9); ListTag value = tag.getList(key).orElseThrow(); if (value.size() > maximum) throw new IllegalArgumentException("Oversized saved heritage list"); return value; }
    private static long seed(CompoundTag tag) { type(tag, "Seed", (byte) 4); return tag.getLong("Seed").orElseThrow(); }
    /**
     * Identifiers must be non-blank and at most 128 characters.
     */
    private static String id(CompoundTag tag, String key) { String value = string(tag, key); if (value.isBlank() || value.length() > 128) throw new IllegalArgumentException("Invalid saved heritage identifier"); return value; }
    private static String string(CompoundTag tag, String key) { type(tag, key, (byte) 8); return tag.getString(key).orElseThrow(); }
    /**
     * Horizontal coordinates are limited to plus or minus 30,000,000, so a saved X of 30,000,001
     * is rejected.
     */
    private static int coordinate(CompoundTag tag, String key) { int value = integer(tag, key); if (value < -30_000_000 || value > 30_000_000) throw new IllegalArgumentException("Heritage coordinate outside world bounds"); return value; }
    private static int integer(CompoundTag tag, String key) { type(tag, key, (byte) 3); return tag.getInt(key).orElseThrow(); }
    /**
     * Rejects a missing key or one stored with a different NBT type, so an int field saved as a
     * short or long fails rather than being converted.
     */
    private static void type(CompoundTag tag, String key, byte id) { if (tag.get(key) == null || tag.get(key).getId() != id) throw new IllegalArgumentException("Invalid saved heritage field: " + key); }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        // Renderer offsets are relative to this origin: a site uses its floor level, a segment its
        // lowest Y.
        int x0 = isSite() ? site.minX() : segment.minX(), y0 = isSite() ? site.floorY() : segment.minY(), z0 = isSite() ? site.minZ() : segment.minZ();
        LostCityRenderer.BlockWriter writer = new LostCityRenderer.BlockWriter() {
            // Math.addExact throws ArithmeticException on int overflow instead of wrapping; with
            // x0 = 100, offset 3 maps to world x 103.
            private BlockPos world(int x, int y, int z) { return new BlockPos(Math.addExact(x0, x), Math.addExact(y0, y), Math.addExact(z0, z)); }
            // A block is written only when it lies inside both this piece's box and clip, the area
            // being generated in this call; calls for other chunks draw the rest of the piece.
            @Override public void set(int x, int y, int z, BlockState block) { BlockPos position = world(x, y, z); if (getBoundingBox().isInside(position) && clip.isInside(position)) placeBlock(level, block, position.getX(), position.getY(), position.getZ(), clip); }
            // Seeding a fresh RandomSource from the given seed makes the chest's loot roll depend
            // only on that seed, not on the generation random.
            @Override public void chest(int x, int y, int z, ResourceKey<LootTable> loot, long seed) { BlockPos position = world(x, y, z); if (getBoundingBox().isInside(position) && clip.isInside(position)) createChest(level, clip, RandomSource.create(seed), position, loot, null); }
        };
        // The renderer is chosen by piece kind; both draw through the same writer, so the same
        // clipping applies to sites and routes.
        HeritageStructures19.placing(() -> { if (isSite()) HeritageRenderer21.render(site, writer); else HeritageRenderer21.renderSegment(segment, writer); });
    }

    /**
     * The vertical extent comes from boundsMinY and boundsMaxY, not floorY and height, and must
     * equal what the loading constructor recomputes for a saved piece to load.
     */
    public static BoundingBox bounds(HeritagePlan19.Site site) { return new BoundingBox(site.minX(), site.boundsMinY(), site.minZ(), site.maxX(), site.boundsMaxY(), site.maxZ()); }
    public static BoundingBox bounds(HeritagePlan19.Segment segment) { return new BoundingBox(segment.minX(), segment.boundsMinY(), segment.minZ(), segment.maxX(), segment.boundsMaxY(), segment.maxZ()); }
}
