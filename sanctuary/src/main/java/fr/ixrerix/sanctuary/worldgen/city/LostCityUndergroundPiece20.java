/*
 * Saves, loads and draws one underground module through LostCityUnderground20.render, using the
 * same tag layout and clipping writer as the 16 piece. It adds a metatable099 flag, which can only
 * be true for EXPANSION_HALL modules. When set, a 3x3 metatable is placed after the module is
 * rendered. The flag is saved only when true, and a missing key loads as false.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import fr.ixrerix.sanctuary.multiblock.Metatable;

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

/** Structure piece rendering a single underground module, optionally with a metatable in expansion halls. */
public final class LostCityUndergroundPiece20 extends StructurePiece {
    private final LostCityUnderground16.Module module;
    /**
     * Always false unless the module kind is EXPANSION_HALL; both constructors enforce this.
     */
    private final boolean metatable099;

    public LostCityUndergroundPiece20(LostCityUnderground16.Module module) {
        this(module, false);
    }

    public LostCityUndergroundPiece20(LostCityUnderground16.Module module, boolean metatable099) {
        super(LostCityStructures.UNDERGROUND20, 0, bounds(module));
        this.module = module;
        // A request for a metatable on any other kind is quietly ignored rather than rejected.
        this.metatable099 = metatable099 && module.kind() == LostCityUnderground16.Kind.EXPANSION_HALL;
        setOrientation(null);
    }

    public LostCityUndergroundPiece20(StructurePieceSerializationContext context, CompoundTag tag) {
        super(LostCityStructures.UNDERGROUND20, tag);
        if (tag.getInt("SanctuarySchema").orElseThrow() != 1) {
            throw new IllegalArgumentException("Unsupported underground piece schema");
        }
        ArrayList<LostCityUnderground16.Support> supports = new ArrayList<>();
        ListTag saved = tag.getList("Supports").orElseThrow();
        // Supports are capped at 128 before they are read; non-compound entries or unknown type
        // names abort the load.
        if (saved.size() > 128) {
            throw new IllegalArgumentException("Too many underground supports");
        }
        for (Tag entry : saved) {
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
        // The saved box must match the box recomputed from the module, or the tag is rejected.
        if (!getBoundingBox().equals(bounds(module))) {
            throw new IllegalArgumentException("Underground bounds disagree with saved geometry");
        }
        // Tags without the key read as false, which is also what addAdditionalSaveData leaves out
        // when the flag is false. The kind is checked again, so a tag with the flag on another
        // kind still loads with no metatable.
        metatable099 = tag.getBooleanOr("SanctuaryMetatable099", false)
                && module.kind() == LostCityUnderground16.Kind.EXPANSION_HALL;
        setOrientation(null);
    }

    public LostCityUnderground16.Module module() {
        return module;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("SanctuarySchema", 1);
        // The key is written only when true, so false is stored as absence.
        if (metatable099) {
            tag.putBoolean("SanctuaryMetatable099", true);
        }
        tag.putString("Kind", module.kind().name());
        tag.putInt("MinX", module.minX());
        tag.putInt("MinY", module.minY());
        tag.putInt("MinZ", module.minZ());
        tag.putInt("Width", module.width());
        tag.putInt("Height", module.height());
        tag.putInt("Depth", module.depth());
        tag.putInt("Openings", module.openings());
        tag.putLong("ModuleSeed", module.seed());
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
        LostCityStructures.placing(() -> LostCityUnderground20.render(module, new LostCityRenderer.BlockWriter() {
            private BlockPos world(int x, int y, int z) {
                return new BlockPos(module.minX() + x, module.minY() + y, module.minZ() + z);
            }

            @Override
            public void set(int x, int y, int z, BlockState state) {
                // Adds the module's minimum corner to local coordinates, then writes only
                // positions inside both the piece box and the clip box.
                BlockPos pos = world(x, y, z);
                if (getBoundingBox().isInside(pos) && clip.isInside(pos)) {
                    LostCityUndergroundPiece20.this.placeBlock(level, state, pos.getX(), pos.getY(), pos.getZ(), clip);
                }
            }

            @Override
            public void chest(int x, int y, int z, ResourceKey<LootTable> table, long seed) {
                BlockPos pos = world(x, y, z);
                if (getBoundingBox().isInside(pos) && clip.isInside(pos)) {
                    // Chest loot is seeded from the renderer's seed, so the postProcess random has
                    // no effect on it.
                    LostCityUndergroundPiece20.this.createChest(level, clip, RandomSource.create(seed), pos, table, null);
                }
            }
        }));
        // Runs after the module render, so the metatable's nine cells replace whatever the render
        // wrote there.
        if (metatable099) {
            LostCityStructures.placing(() -> placeMetatable099(level, clip));
        }
    }

    // Places the 3x3 metatable centred on the module, three blocks above its floor.
    private void placeMetatable099(WorldGenLevel level, BoundingBox clip) {
        // Integer halves minus one give the metatable's corner. With width 9, that is 9/2-1 = 3,
        // so the columns are local 3 to 5, centred. With width 8, it is also 3, so the columns are
        // 3 to 5, one block off centre toward the maximum side.
        BlockPos origin = new BlockPos(
                module.minX() + module.width() / 2 - 1,
                module.minY() + 3,
                module.minZ() + module.depth() / 2 - 1);
        for (int z = 0; z < 3; z++) {
            for (int x = 0; x < 3; x++) {
                BlockPos pos = origin.offset(x, 0, z);
                // Only the clip box is checked here, not the piece's bounding box.
                if (clip.isInside(pos)) {
                    // Each cell gets PART = x + 3*z, numbered row by row from 0 at the origin
                    // corner to 8 at the far corner. For example, x 2 and z 1 gives 5.
                    placeBlock(level, Metatable.BLOCK.defaultBlockState()
                                    .setValue(Metatable.PART, x + 3 * z),
                            pos.getX(), pos.getY(), pos.getZ(), clip);
                }
            }
        }
    }

    /**
     * The same box rule as the 16 piece. The tag constructor and the structure's range check both
     * use this result.
     */
    public static BoundingBox bounds(LostCityUnderground16.Module module) {
        return new BoundingBox(module.boundsMinX(), module.boundsMinY(), module.boundsMinZ(),
                module.boundsMaxX(), module.boundsMaxY(), module.boundsMaxZ());
    }
}
