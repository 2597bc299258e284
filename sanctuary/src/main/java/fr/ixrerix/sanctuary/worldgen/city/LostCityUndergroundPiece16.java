/*
 * Wraps one underground module as a structure piece, so it can be saved to a tag, loaded back and
 * drawn chunk by chunk. The module constructor builds the piece directly. The tag constructor
 * rebuilds the module from the keys that addAdditionalSaveData writes, so key names and types must
 * match on both sides. postProcess passes the module to LostCityUnderground16.render with a writer
 * that turns module-local coordinates into world positions. The writer drops any block or chest
 * outside the piece box or the current clip box.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.ArrayList;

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

/** Structure piece rendering a single underground module. */
public final class LostCityUndergroundPiece16 extends StructurePiece {
    private final LostCityUnderground16.Module module;

    public LostCityUndergroundPiece16(LostCityUnderground16.Module module) {
        // Gen depth is 0 and the box is computed from the module, so box and module agree from the
        // start. With a null orientation, the piece applies no rotation or mirror, so the writer's
        // world positions are used as given.
        super(LostCityStructures.UNDERGROUND16, 0, bounds(module));
        this.module = module;
        setOrientation(null);
    }

    public LostCityUndergroundPiece16(StructurePieceSerializationContext context, CompoundTag tag) {
        super(LostCityStructures.UNDERGROUND16, tag);
        // Only schema 1 loads. A missing key makes orElseThrow fail instead of falling back to a
        // default.
        if (tag.getInt("SanctuarySchema").orElseThrow() != 1) {
            throw new IllegalArgumentException("Unsupported underground piece schema");
        }
        ArrayList<LostCityUnderground16.Support> supports = new ArrayList<>();
        ListTag saved = tag.getList("Supports").orElseThrow();
        // The support count is capped at 128 before any entry is read, so an oversized list is
        // rejected outright.
        if (saved.size() > 128) {
            throw new IllegalArgumentException("Too many underground supports");
        }
        for (Tag entry : saved) {
            // Every entry must be a compound, and one bad entry aborts the whole load. An unknown
            // Type name also throws, from Enum.valueOf.
            if (entry instanceof CompoundTag support) {
                supports.add(new LostCityUnderground16.Support(
                        LostCityUnderground16.Type.valueOf(support.getString("Type").orElseThrow()),
                        support.getInt("X").orElseThrow(),
                        support.getInt("MinY").orElseThrow(),
                        support.getInt("Z").orElseThrow(),
                        support.getInt("MaxY").orElseThrow()));
            } else {
                throw new IllegalArgumentException("Invalid support");
            }
        }
        module = new LostCityUnderground16.Module(
                LostCityUnderground16.Kind.valueOf(tag.getString("Kind").orElseThrow()),
                tag.getInt("MinX").orElseThrow(),
                tag.getInt("MinY").orElseThrow(),
                tag.getInt("MinZ").orElseThrow(),
                tag.getInt("Width").orElseThrow(),
                tag.getInt("Height").orElseThrow(),
                tag.getInt("Depth").orElseThrow(),
                tag.getInt("Openings").orElseThrow(),
                tag.getLong("ModuleSeed").orElseThrow(),
                supports);
        // The box that the superclass read from the tag must equal the box recomputed from the
        // restored module. Otherwise the clipping in postProcess would test against a box that no
        // longer matches the geometry being drawn.
        if (!getBoundingBox().equals(bounds(module))) {
            throw new IllegalArgumentException("Underground bounds disagree with saved geometry");
        }
        setOrientation(null);
    }

    public LostCityUnderground16.Module module() {
        return module;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Writes the schema marker and every key the tag constructor reads. A field added here
        // must also be read there, and the reverse.
        tag.putInt("SanctuarySchema", 1);
        tag.putString("Kind", module.kind().name());
        tag.putInt("MinX", module.minX());
        tag.putInt("MinY", module.minY());
        tag.putInt("MinZ", module.minZ());
        tag.putInt("Width", module.width());
        tag.putInt("Height", module.height());
        tag.putInt("Depth", module.depth());
        tag.putInt("Openings", module.openings());
        tag.putLong("ModuleSeed", module.seed());
        // The ListTag keeps the support order, so a reload gives the supports in the same order.
        ListTag supports = new ListTag();
        for (LostCityUnderground16.Support support : module.supports()) {
            CompoundTag value = new CompoundTag();
            value.putString("Type", support.type().name());
            value.putInt("X", support.x());
            value.putInt("MinY", support.minY());
            value.putInt("Z", support.z());
            value.putInt("MaxY", support.maxY());
            supports.add(value);
        }
        tag.put("Supports", supports);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        LostCityStructures.placing(() -> LostCityUnderground16.render(module, new LostCityRenderer.BlockWriter() {
            // Shifts local coordinates by the module's minimum corner. For example, minX 100 with
            // local x 3 gives world x 103.
            private BlockPos world(int x, int y, int z) {
                return new BlockPos(module.minX() + x, module.minY() + y, module.minZ() + z);
            }

            @Override
            public void set(int x, int y, int z, BlockState state) {
                BlockPos pos = world(x, y, z);
                // Both boxes must contain the position, so each postProcess call writes only the
                // part of the module inside its clip box.
                if (getBoundingBox().isInside(pos) && clip.isInside(pos)) {
                    LostCityUndergroundPiece16.this.placeBlock(level, state, pos.getX(), pos.getY(), pos.getZ(), clip);
                }
            }

            @Override
            public void chest(int x, int y, int z, ResourceKey<LootTable> table, long seed) {
                BlockPos pos = world(x, y, z);
                if (getBoundingBox().isInside(pos) && clip.isInside(pos)) {
                    // The chest's random source comes from the seed the renderer supplies, not
                    // from postProcess's random. The same seed therefore always gives the same
                    // loot roll.
                    LostCityUndergroundPiece16.this.createChest(level, clip, RandomSource.create(seed), pos, table, null);
                }
            }
        }));
    }

    /**
     * Uses the module's own bounds accessors rather than minX plus width. The tag constructor
     * compares against this same result.
     */
    public static BoundingBox bounds(LostCityUnderground16.Module module) {
        return new BoundingBox(module.boundsMinX(), module.boundsMinY(), module.boundsMinZ(),
                module.boundsMaxX(), module.boundsMaxY(), module.boundsMaxZ());
    }
}
