/*
 * A structure piece that holds either a planned heritage site or a planned route segment, saves it
 * as an NBT compound under the "SanctuaryHeritage" key and rebuilds it from that compound with
 * strict checks. The plan-taking constructors derive the bounding box from the plan. The tag
 * constructor decodes the payload and fails unless bounds recomputed from it equal the box the
 * superclass read back. In postProcess, the renderer draws in coordinates relative to the piece's
 * origin, and an anonymous writer shifts these to world positions and drops any that fall outside
 * the piece box or the chunk's clip box.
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

public final class HeritagePiece20 extends StructurePiece
{
    /**
     * Each decoder requires a saved compound's key set to equal one of these sets exactly, so a
     * key added to an encoder must also be added here, or every newly saved piece will fail to
     * load.
     */
    private static final Set<String> SITE_KEYS=Set.of("Schema","Type","Id","Kind","MinX","FloorY","MinZ","Width","Depth","Height","Facing","Seed","FoundationDepth","Supports","Entry");
    private static final Set<String> ROUTE_KEYS=Set.of("Schema","Type","Id","FromId","ToId","Kind","StartChunkX","StartChunkZ","Cells","Seed");
    private static final Set<String> SUPPORT_KEYS=Set.of("X","MinY","Z","MaxY");
    private static final Set<String> ENTRY_KEYS=Set.of("X","Y","Z","Facing");
    private static final Set<String> CELL_KEYS=Set.of("X","FloorY","Z","FoundationDepth","Rail","RailPresent");

    /**
     * At most one of these is set by each constructor; isSite only tests site, so a piece built
     * from a segment reports itself as a route.
     */
    private final HeritagePlan19.Site site;
    private final HeritagePlan19.Segment segment;

    public HeritagePiece20(HeritagePlan19.Site site)
    {
        super(HeritageStructures19.PIECE20,0,bounds(site));
        this.site=site;
        this.segment=null;
        // With a null orientation, placeBlock uses the given coordinates unchanged, with no
        // rotation or mirroring, which the writer in postProcess relies on because it already
        // passes world positions.
        setOrientation(null);
    }

    public HeritagePiece20(HeritagePlan19.Segment segment)
    {
        super(HeritageStructures19.PIECE20,0,bounds(segment));
        this.site=null;
        this.segment=segment;
        setOrientation(null);
    }

    public HeritagePiece20(StructurePieceSerializationContext context,CompoundTag tag)
    {
        super(HeritageStructures19.PIECE20,tag);
        // An absent payload throws instead of leaving the piece empty, since every other method
        // needs either site or segment.
        CompoundTag payload=tag.getCompound("SanctuaryHeritage")
                .orElseThrow(()->new IllegalArgumentException("Missing saved heritage geometry"));
        String type=string(payload,"Type");
        if(type.equals("SITE"))
        {
            site=decodeSite(payload);
            segment=null;
        }
        else if(type.equals("ROUTE"))
        {
            site=null;
            segment=decodeSegment(payload);
        }
        else throw new IllegalArgumentException("Unknown heritage piece type");
        // This catches a payload that was edited or no longer matches the box, because the box
        // drives both clipping and placement.
        if(!getBoundingBox().equals(isSite()?bounds(site):bounds(segment)))
            throw new IllegalArgumentException("Heritage geometry disagrees with its saved native bounds");
        setOrientation(null);
    }

    /** True for a site; false for a route. */
    public boolean isSite()
    {
        return site!=null;
    }

    public HeritagePlan19.Site site()
    {
        if(site==null) throw new IllegalStateException("This heritage piece is a route");
        return site;
    }

    public HeritagePlan19.Segment segment()
    {
        if(segment==null) throw new IllegalStateException("This heritage piece is a site");
        return segment;
    }

    @Override
    public BlockPos getLocatorPosition()
    {
        if(isSite()) return locator(site);
        // A route is located one block above the floor of its first cell; an empty cell list would
        // throw here.
        HeritagePlan19.Cell cell=segment.cells().getFirst();
        return new BlockPos(cell.x(),cell.floorY()+1,cell.z());
    }

    /** The site's entry position. */
    public static BlockPos locator(HeritagePlan19.Site site)
    {
        return new BlockPos(site.entry().x(),site.entry().y(),site.entry().z());
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context,CompoundTag tag)
    {
        // The encoder is chosen by isSite, which matches the "Type" value the tag constructor
        // branches on.
        tag.put("SanctuaryHeritage",isSite()?encodeSite(site):encodeSegment(segment));
    }

    public static CompoundTag encodeSite(HeritagePlan19.Site site)
    {
        // The header supplies Schema, Type, Id, Kind and Seed; together with the fields below
        // these make exactly SITE_KEYS.
        CompoundTag tag=header("SITE",site.id(),site.kind().name(),site.seed());
        tag.putInt("MinX",site.minX());
        tag.putInt("FloorY",site.floorY());
        tag.putInt("MinZ",site.minZ());
        tag.putInt("Width",site.width());
        tag.putInt("Depth",site.depth());
        tag.putInt("Height",site.height());
        tag.putInt("Facing",site.facing());
        tag.putInt("FoundationDepth",site.foundationDepth());
        CompoundTag entry=new CompoundTag();
        entry.putInt("X",site.entry().x());entry.putInt("Y",site.entry().y());
        entry.putInt("Z",site.entry().z());entry.putInt("Facing",site.entry().facing());
        tag.put("Entry",entry);
        ListTag supports=new ListTag();
        for(HeritagePlan19.Support item:site.supports())
        {
            CompoundTag value=new CompoundTag();
            value.putInt("X",item.x());value.putInt("MinY",item.minY());
            value.putInt("Z",item.z());value.putInt("MaxY",item.maxY());
            supports.add(value);
        }
        tag.put("Supports",supports);
        return tag;
    }

    public static CompoundTag encodeSegment(HeritagePlan19.Segment segment)
    {
        // Kind is saved by enum constant name and read back with valueOf, so renaming a constant
        // makes older saves fail to load.
        CompoundTag tag=header("ROUTE",segment.id(),segment.kind().name(),segment.seed());
        tag.putString("FromId",segment.fromId());tag.putString("ToId",segment.toId());
        tag.putInt("StartChunkX",segment.startChunkX());tag.putInt("StartChunkZ",segment.startChunkZ());
        ListTag cells=new ListTag();
        for(HeritagePlan19.Cell item:segment.cells())
        {
            CompoundTag value=new CompoundTag();
            value.putInt("X",item.x());value.putInt("FloorY",item.floorY());
            value.putInt("Z",item.z());value.putInt("FoundationDepth",item.foundationDepth());
            // putBoolean stores a byte, which is why the decoder checks for a byte tag and accepts
            // only 0 or 1.
            value.putString("Rail",item.rail().name());value.putBoolean("RailPresent",item.railPresent());
            cells.add(value);
        }
        tag.put("Cells",cells);
        return tag;
    }

    public static HeritagePlan19.Site decodeSite(CompoundTag tag)
    {
        schema(tag,"SITE",SITE_KEYS);
        // A site may carry at most 9 supports; a larger list is rejected before any support is
        // read.
        CompoundTag entry=compound(tag,"Entry",ENTRY_KEYS);ListTag saved=list(tag,"Supports",9);
        ArrayList<HeritagePlan19.Support> supports=new ArrayList<>();
        for(Tag value:saved)
        {
            CompoundTag support=element(value,SUPPORT_KEYS);
            // Only the horizontal X and Z values pass the world-range check; MinY and MaxY are
            // only checked for type.
            supports.add(new HeritagePlan19.Support(coordinate(support,"X"),integer(support,"MinY"),coordinate(support,"Z"),integer(support,"MaxY")));
        }
        return new HeritagePlan19.Site(id(tag,"Id"),HeritagePlan19.Kind.valueOf(string(tag,"Kind")),
                coordinate(tag,"MinX"),integer(tag,"FloorY"),coordinate(tag,"MinZ"),integer(tag,"Width"),
                integer(tag,"Depth"),integer(tag,"Height"),integer(tag,"Facing"),seed(tag),integer(tag,"FoundationDepth"),
                supports,new HeritagePlan19.Entry(coordinate(entry,"X"),integer(entry,"Y"),coordinate(entry,"Z"),integer(entry,"Facing")));
    }

    public static HeritagePlan19.Segment decodeSegment(CompoundTag tag)
    {
        // A route may hold at most 256 cells.
        schema(tag,"ROUTE",ROUTE_KEYS);ListTag saved=list(tag,"Cells",256);
        ArrayList<HeritagePlan19.Cell> cells=new ArrayList<>();
        for(Tag value:saved)
        {
            CompoundTag cell=element(value,CELL_KEYS);
            type(cell,"RailPresent",Tag.TAG_BYTE);
            byte present=cell.getByte("RailPresent").orElseThrow();
            // Values other than 0 and 1 are refused rather than being treated as true, so that a
            // load followed by a save gives the same bytes back.
            if(present!=0&&present!=1) throw new IllegalArgumentException("Invalid saved rail presence");
            cells.add(new HeritagePlan19.Cell(coordinate(cell,"X"),integer(cell,"FloorY"),coordinate(cell,"Z"),integer(cell,"FoundationDepth"),HeritagePlan19.Rail.valueOf(string(cell,"Rail")),present==1));
        }
        String from=id(tag,"FromId"),to=id(tag,"ToId");
        HeritagePlan19.RouteKind kind=HeritagePlan19.RouteKind.valueOf(string(tag,"Kind"));
        // A segment whose two ends have the same id is accepted only when its kind is PATH.
        if(from.equals(to)&&kind!=HeritagePlan19.RouteKind.PATH) throw new IllegalArgumentException("Only a local pedestrian landing may join a destination to itself");
        return new HeritagePlan19.Segment(id(tag,"Id"),from,to,kind,integer(tag,"StartChunkX"),integer(tag,"StartChunkZ"),
                cells,seed(tag));
    }

    private static CompoundTag header(String type,String id,String kind,long seed)
    {
        // The version written here must match the 20 that schema requires, or saves from this
        // encoder will no longer load.
        CompoundTag value=new CompoundTag();value.putInt("Schema",20);value.putString("Type",type);
        value.putString("Id",id);value.putString("Kind",kind);value.putLong("Seed",seed);return value;
    }

    private static void schema(CompoundTag tag,String expected,Set<String> keys)
    {
        // Key-set equality rejects both missing and unexpected keys before any field is read.
        if(!tag.keySet().equals(keys)||integer(tag,"Schema")!=20||!string(tag,"Type").equals(expected))
            throw new IllegalArgumentException("Unsupported or incomplete saved heritage schema");
    }

    private static CompoundTag compound(CompoundTag tag,String key,Set<String> keys)
    {
        type(tag,key,Tag.TAG_COMPOUND);
        return element(tag.get(key),keys);
    }

    private static CompoundTag element(Tag tag,Set<String> keys)
    {
        // A list entry that is not a compound, or whose keys differ from the expected set, fails
        // here.
        if(tag instanceof CompoundTag value&&value.keySet().equals(keys)) return value;
        throw new IllegalArgumentException("Unsupported or incomplete saved heritage element");
    }

    private static ListTag list(CompoundTag tag,String key,int maximum)
    {
        type(tag,key,Tag.TAG_LIST);ListTag value=tag.getList(key).orElseThrow();
        // The size is checked before iterating, so an oversized list costs nothing to reject.
        if(value.size()>maximum) throw new IllegalArgumentException("Oversized saved heritage list");
        return value;
    }

    private static long seed(CompoundTag tag)
    {
        type(tag,"Seed",Tag.TAG_LONG);return tag.getLong("Seed").orElseThrow();
    }

    private static String id(CompoundTag tag,String key)
    {
        String value=string(tag,key);
        // Identifiers must be non-blank and at most 128 characters; FromId, ToId and Id all pass
        // through this check.
        if(value.isBlank()||value.length()>128) throw new IllegalArgumentException("Invalid saved heritage identifier");
        return value;
    }

    private static String string(CompoundTag tag,String key)
    {
        type(tag,key,Tag.TAG_STRING);return tag.getString(key).orElseThrow();
    }

    private static int coordinate(CompoundTag tag,String key)
    {
        int value=integer(tag,key);
        // Coordinates are limited to plus or minus 30,000,000; for example, 30,000,001 is
        // rejected.
        if(value<-30000000||value>30000000) throw new IllegalArgumentException("Heritage coordinate outside world bounds");
        return value;
    }

    private static int integer(CompoundTag tag,String key)
    {
        type(tag,key,Tag.TAG_INT);return tag.getInt(key).orElseThrow();
    }

    private static void type(CompoundTag tag,String key,byte id)
    {
        // The exact tag type is required, so a field saved as a short or a long where an int is
        // expected is refused rather than converted.
        if(tag.get(key)==null||tag.get(key).getId()!=id)
            throw new IllegalArgumentException("Invalid saved heritage field: "+key);
    }

    @Override
    public void postProcess(WorldGenLevel level,StructureManager manager,ChunkGenerator generator,RandomSource random,BoundingBox clip,ChunkPos chunk,BlockPos pivot)
    {
        // The render origin is the piece's minimum corner; a site uses its floor level as the y
        // origin, while a segment uses its own minY.
        final int x0=isSite()?site.minX():segment.minX();
        final int y0=isSite()?site.floorY():segment.minY();
        final int z0=isSite()?site.minZ():segment.minZ();
        LostCityRenderer.BlockWriter writer=new LostCityRenderer.BlockWriter()
        {
            private BlockPos world(int x,int y,int z)
            {
                // addExact throws on int overflow instead of wrapping to a far-away position. For
                // example, with origin (100, 64, -20), the relative position (2, 0, 3) maps to
                // (102, 64, -17).
                return new BlockPos(Math.addExact(x0,x),Math.addExact(y0,y),Math.addExact(z0,z));
            }

            @Override
            public void set(int x,int y,int z,BlockState block)
            {
                BlockPos position=world(x,y,z);
                // A block is written only if it lies in both the piece's own box and the clip box
                // for the chunk being generated, so a piece spanning several chunks is drawn one
                // slice at a time without writing into chunks that are not ready.
                if(getBoundingBox().isInside(position)&&clip.isInside(position))
                    placeBlock(level,block,position.getX(),position.getY(),position.getZ(),clip);
            }

            @Override
            public void chest(int x,int y,int z,ResourceKey<LootTable> loot,long seed)
            {
                BlockPos position=world(x,y,z);
                if(getBoundingBox().isInside(position)&&clip.isInside(position))
                    createChest(level,clip,RandomSource.create(seed),position,loot,null);
            }
        };
        HeritageStructures19.placing(()->
        {
            // The renderer is given only the writer, so every block it places goes through the
            // offset and clipping above.
            if(isSite()) HeritageRenderer20.render(site,writer);
            else HeritageRenderer20.renderSegment(segment,writer);
        });
    }

    public static BoundingBox bounds(HeritagePlan19.Site site)
    {
        // Vertical extent comes from boundsMinY and boundsMaxY rather than floorY, so the box can
        // reach below the floor or above the roof as far as those values allow.
        return new BoundingBox(site.minX(),site.boundsMinY(),site.minZ(),site.maxX(),site.boundsMaxY(),site.maxZ());
    }

    public static BoundingBox bounds(HeritagePlan19.Segment segment)
    {
        // The tag constructor compares against this same computation, so changing how bounds are
        // derived makes previously saved pieces fail to load.
        return new BoundingBox(segment.minX(),segment.boundsMinY(),segment.minZ(),segment.maxX(),segment.boundsMaxY(),segment.maxZ());
    }

}
