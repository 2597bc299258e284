/*
 * Structure piece that holds one aerial site and writes it into the world chunk by chunk. It is
 * built either from a planned site or from saved tags. Loading checks the site fields, the
 * occupant flag and the bounds strictly, and throws on any mismatch. Each postProcess call renders
 * through a writer clipped to both the site bounds and the chunk's writable box. It then lays ores
 * into natural islets and may place the merchant. The saved occupantPlaced flag makes the merchant
 * spawn at most once across passes and reloads.
 */
package fr.ixrerix.sanctuary.worldgen.aerial;

import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.storage.loot.LootTable;

/** Structure piece that renders one aerial site and places its merchant. */
public final class AerialPiece24 extends StructurePiece {
    private final AerialPlan24.Site site;
    /**
     * Persisted with the piece; set once the merchant is added, so later passes and reloads skip
     * it.
     */
    private boolean occupantPlaced;

    public AerialPiece24(AerialPlan24.Site site) {
        super(AerialStructures24.PIECE, 0, site.bounds());
        this.site = site;
        // With no orientation, placeBlock takes its coordinates as world coordinates, which the
        // writer in postProcess relies on.
        setOrientation(null);
    }

    public AerialPiece24(StructurePieceSerializationContext context, CompoundTag tag) {
        super(AerialStructures24.PIECE, tag);
        // Missing tags throw, so a damaged save fails loudly instead of loading a partial piece.
        this.site = decode(tag.getCompound("SanctuaryAerial").orElseThrow());
        if (!(tag.get("OccupantPlaced") instanceof ByteTag)) {
            throw new IllegalArgumentException("Missing occupant marker");
        }
        byte marker = tag.getByte("OccupantPlaced").orElseThrow();
        if (marker != 0 && marker != 1) {
            throw new IllegalArgumentException("Invalid occupant marker");
        }
        this.occupantPlaced = marker == 1;
        if (occupantPlaced && !site.merchant()) {
            throw new IllegalArgumentException("Non-merchant site has occupant marker");
        }
        // The base class reads the bounds from the tag; they must equal the box recomputed from
        // the decoded site.
        if (!getBoundingBox().equals(site.bounds())) {
            throw new IllegalArgumentException("Aerial piece bounding box differs from saved geometry");
        }
        setOrientation(null);
    }

    public AerialPlan24.Site site() {
        return site;
    }

    public boolean occupantPlaced() {
        return occupantPlaced;
    }

    /**
     * The key set and types here must match decode exactly; a new field needs both methods and a
     * Schema bump.
     */
    public static CompoundTag encode(AerialPlan24.Site site) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Schema", 1);
        tag.putString("Id", site.id());
        tag.putString("Kind", site.kind().name());
        tag.putInt("X", site.minX());
        tag.putInt("Y", site.minY());
        tag.putInt("Z", site.minZ());
        tag.putInt("Width", site.width());
        tag.putInt("Height", site.height());
        tag.putInt("Depth", site.depth());
        tag.putInt("Facing", site.facing());
        tag.putLong("Seed", site.seed());
        tag.putInt("ShoreX", site.shoreX());
        tag.putInt("ShoreY", site.shoreY());
        tag.putInt("ShoreZ", site.shoreZ());
        tag.putBoolean("Waterfall", site.waterfall());
        return tag;
    }

    /** Strict decoder: rejects missing, extra or mistyped fields. */
    public static AerialPlan24.Site decode(CompoundTag tag) {
        // The key set must match exactly, so one extra or missing key rejects the tag.
        if (!tag.keySet().equals(Set.of("Schema", "Id", "Kind", "X", "Y", "Z", "Width", "Height", "Depth", "Facing",
                "Seed", "ShoreX", "ShoreY", "ShoreZ", "Waterfall"))) {
            throw new IllegalArgumentException("Unexpected aerial piece fields");
        }
        for (String name : new String[]{"Schema", "X", "Y", "Z", "Width", "Height", "Depth", "Facing", "ShoreX", "ShoreY", "ShoreZ"}) {
            if (!(tag.get(name) instanceof IntTag)) {
                throw new IllegalArgumentException("Expected aerial integer " + name);
            }
        }
        // Only schema 1 is accepted.
        if (!(tag.get("Id") instanceof StringTag) || !(tag.get("Kind") instanceof StringTag)
                || !(tag.get("Seed") instanceof LongTag) || !(tag.get("Waterfall") instanceof ByteTag)
                || tag.getInt("Schema").orElseThrow() != 1) {
            throw new IllegalArgumentException("Invalid aerial schema or fields");
        }
        byte waterfallFlag = tag.getByte("Waterfall").orElseThrow();
        if (waterfallFlag != 0 && waterfallFlag != 1) {
            throw new IllegalArgumentException("Invalid waterfall flag");
        }
        return new AerialPlan24.Site(tag.getString("Id").orElseThrow(),
                AerialPlan24.Kind.valueOf(tag.getString("Kind").orElseThrow()),
                tag.getInt("X").orElseThrow(), tag.getInt("Y").orElseThrow(), tag.getInt("Z").orElseThrow(),
                tag.getInt("Width").orElseThrow(), tag.getInt("Height").orElseThrow(), tag.getInt("Depth").orElseThrow(),
                tag.getInt("Facing").orElseThrow(), tag.getLong("Seed").orElseThrow(),
                tag.getInt("ShoreX").orElseThrow(), tag.getInt("ShoreY").orElseThrow(), tag.getInt("ShoreZ").orElseThrow(),
                waterfallFlag == 1);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.put("SanctuaryAerial", encode(site));
        tag.putBoolean("OccupantPlaced", occupantPlaced);
    }

    @Override
    public BlockPos getLocatorPosition() {
        return AerialGeometry24.entry(site);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox writable, ChunkPos chunkPos, BlockPos pivot) {
        // The render, ore and merchant steps all run inside AerialStructures24.placing for this
        // site.
        AerialStructures24.placing(site, () -> {
            AerialRenderer24.render(site, new LostCityRenderer.BlockWriter() {
                private BlockPos position(int x, int y, int z) {
                    // Renderer offsets are added straight to the site's min corner.
                    return new BlockPos(site.minX() + x, site.minY() + y, site.minZ() + z);
                }

                @Override
                public void set(int x, int y, int z, BlockState state) {
                    BlockPos at = position(x, y, z);
                    // Each pass writes only the part inside both the site and this chunk's box;
                    // writes outside either are dropped without error.
                    if (!site.bounds().isInside(at) || !writable.isInside(at)) {
                        return;
                    }
                    placeBlock(level, state, at.getX(), at.getY(), at.getZ(), writable);
                    // Mark placed water for post-processing so it gets updated.
                    if (state.is(Blocks.WATER)) {
                        level.getChunk(at).markPosForPostProcessing(at);
                    }
                }

                @Override
                public void chest(int x, int y, int z, ResourceKey<LootTable> table, long seed) {
                    BlockPos at = position(x, y, z);
                    if (site.bounds().isInside(at) && writable.isInside(at)) {
                        // Chest contents come from the renderer-given seed, not the chunk's
                        // random, so they do not depend on which pass places the chest.
                        createChest(level, writable, RandomSource.create(seed), at, table, null);
                    }
                }
            }, writable);
            // Natural islets are terrain; only their ores are laid in, chunk by chunk.
            if (site.kind() == AerialPlan24.Kind.NATURAL_ISLET) NaturalIslet307.enrich(level, site, writable);
            // Runs after rendering, so the deck in this chunk is already placed.
            placeOccupant(level, writable);
        });
    }

    /** Guarded state change keeps repeated or concurrent passes from placing the merchant twice. */
    private synchronized void placeOccupant(WorldGenLevel level, BoundingBox writable) {
        if (!site.merchant() || occupantPlaced) {
            return;
        }
        BlockPos at = AerialGeometry24.occupant(site);
        // Only the pass whose writable box holds the spot spawns the merchant; other passes return
        // without setting the flag.
        if (!writable.isInside(at)) {
            return;
        }
        Villager villager = EntityTypes.VILLAGER.create(level.getLevel(), EntitySpawnReason.STRUCTURE);
        if (villager == null) {
            throw new IllegalStateException("Merchant entity could not be created");
        }
        // Centres the merchant on the block; facing is turned into a yaw in 90-degree steps.
        villager.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, site.facing() * 90, 0.0F);
        villager.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.STRUCTURE, null);
        // Provisions ships get a farmer and tools ships a toolsmith.
        ResourceKey<VillagerProfession> profession = site.kind() == AerialPlan24.Kind.MERCHANT_PROVISIONS
                ? VillagerProfession.FARMER : VillagerProfession.TOOLSMITH;
        villager.setVillagerData(villager.getVillagerData()
                .withType(level.registryAccess(), VillagerType.PLAINS)
                .withProfession(level.registryAccess(), profession)
                .withLevel(1));
        // The merchant keeps its set trade data, stays at level 1 and does not despawn.
        villager.setVillagerDataFinalized(true);
        villager.setVillagerXp(1);
        villager.setPersistenceRequired();
        // Set after finalizeSpawn so the UUID derived from site id and seed is the one saved.
        villager.setUUID(AerialGeometry24.occupantUuid(site));
        // The flag is set before the entity is added and is saved with the piece.
        occupantPlaced = true;
        level.addFreshEntityWithPassengers(villager);
    }
}
