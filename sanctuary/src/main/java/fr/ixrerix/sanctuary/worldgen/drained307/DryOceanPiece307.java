/*
 * Places one warm ocean ruin template as a dry piece and then clears water from it. The first
 * constructor fixes rotation and a per-piece seed. The loading constructor restores both together
 * with the packed positions of spawned zombies, and rejects unknown templates or more than 16
 * occupants. postProcess runs inside DryOcean307.placing with the piece box and places the
 * template using a random drawn from the seed and chunk. Within the part of the box inside the
 * chunk, it then drains water and waterlogging and tries one dead coral in roughly one column of
 * seven. handleDataMarker turns chest markers into loot chests and drowned markers into persistent
 * zombies.
 */
package fr.ixrerix.sanctuary.worldgen.drained307;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.AlwaysTrueTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockRotProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.CappedProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.PosAlwaysTrueTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.ProcessorRule;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.rule.blockentity.AppendLoot;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

public final class DryOceanPiece307 extends TemplateStructurePiece {
    /**
     * Drives the template random per chunk, chest loot seeds, coral selection and zombie UUIDs, so
     * a piece regenerates the same way.
     */
    private final long seed;
    /**
     * Packed positions where a zombie was already spawned; saved with the piece so a repeated
     * marker spawns nothing.
     */
    private final Set<Long> occupants = new HashSet<>();

    public DryOceanPiece307(StructureTemplateManager manager, String template, BlockPos origin,
                            Rotation rotation, long seed) {
        // The template path is resolved in the default namespace, and the same string becomes
        // templateName, which the loading constructor validates.
        super(DryOcean307.PIECE, 0, manager, Identifier.withDefaultNamespace(template), template,
                settings(rotation), origin);
        this.seed = seed;
    }

    public DryOceanPiece307(StructurePieceSerializationContext context, CompoundTag tag) {
        super(DryOcean307.PIECE, tag, context.structureTemplateManager(),
                ignored -> settings(tag.read("Rot", Rotation.LEGACY_CODEC).orElseThrow()));
        this.seed = tag.getLong("Seed").orElseThrow();
        for (long occupant : tag.getLongArray("Occupants").orElseThrow()) {
            this.occupants.add(occupant);
        }
        // Accepts only warm templates 1 to 8, and at most 16 occupants.
        if (!this.templateName.matches("underwater_ruin/warm_[1-8]") || this.occupants.size() > 16) {
            throw new IllegalArgumentException("Invalid drained ruin");
        }
    }

    private static StructurePlaceSettings settings(Rotation rotation) {
        // Turns sand into suspicious sand with warm ruin archaeology loot, but the cap limits it
        // to 5 blocks per placement.
        CappedProcessor archaeology = new CappedProcessor(new RuleProcessor(List.of(new ProcessorRule(
                new BlockMatchTest(Blocks.SAND), AlwaysTrueTest.INSTANCE, PosAlwaysTrueTest.INSTANCE,
                Blocks.SUSPICIOUS_SAND.defaultBlockState(),
                new AppendLoot(BuiltInLootTables.OCEAN_RUIN_WARM_ARCHAEOLOGY)))), ConstantInt.of(5));
        // Blocks survive with integrity 0.8, structure voids and air in the template are skipped
        // so existing terrain stays, and then the sand rule runs.
        return new StructurePlaceSettings()
                .setRotation(rotation)
                .addProcessor(new BlockRotProcessor(0.8F))
                .addProcessor(BlockIgnoreProcessor.STRUCTURE_AND_AIR)
                .addProcessor(archaeology);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        tag.store("Rot", Rotation.LEGACY_CODEC, this.placeSettings.getRotation());
        tag.putLong("Seed", this.seed);
        // Sorting gives the saved array a stable order regardless of hash set iteration.
        tag.putLongArray("Occupants", this.occupants.stream().sorted().mapToLong(Long::longValue).toArray());
    }

    @Override
    protected synchronized void handleDataMarker(String marker, BlockPos position, ServerLevelAccessor level,
                                                 RandomSource random, BoundingBox chunkBounds) {
        // Markers outside the current chunk are skipped here and are handled when their own chunk
        // is processed.
        if (!chunkBounds.isInside(position)) {
            return;
        }
        if (marker.equals("chest")) {
            // An existing chest is left untouched, so processing the chunk again does not reset
            // its loot.
            if (level.getBlockState(position).is(Blocks.CHEST)) {
                return;
            }
            level.setBlock(position, Blocks.CHEST.defaultBlockState(), Block.UPDATE_CLIENTS);
            if (level.getBlockEntity(position) instanceof ChestBlockEntity chest) {
                // The loot seed combines the piece seed and position, giving each chest its own
                // repeatable roll.
                chest.setLootTable(BuiltInLootTables.UNDERWATER_RUIN_SMALL, this.seed ^ position.asLong());
            }
            return;
        }
        if (marker.equals("drowned")) {
            // The marker block becomes air even on a repeat, before the occupant check.
            level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            // Set.add returns false for a position already recorded, which stops a second spawn.
            if (!this.occupants.add(position.asLong())) {
                return;
            }
            Zombie drowned = EntityTypes.ZOMBIE.create(level.getLevel(), EntitySpawnReason.STRUCTURE);
            if (drowned == null) {
                throw new IllegalStateException("Missing ruin zombie");
            }
            drowned.snapTo(position, 0.0F, 0.0F);
            drowned.finalizeSpawn(level, level.getCurrentDifficultyAt(position), EntitySpawnReason.STRUCTURE, null);
            drowned.setPersistenceRequired();
            // A name-based UUID from the seed and position gives the same zombie the same id each
            // time it is created.
            drowned.setUUID(UUID.nameUUIDFromBytes(("sanctuary:drained307:"
                    + this.seed + ":" + position.asLong()).getBytes(StandardCharsets.UTF_8)));
            level.addFreshEntityWithPassengers(drowned);
        }
    }

    @Override
    public synchronized void postProcess(WorldGenLevel level, StructureManager structureManager,
                                         ChunkGenerator generator, RandomSource random,
                                         BoundingBox chunkBounds, ChunkPos chunkPos, BlockPos referencePos) {
        // Both template placement and the cleanup below run while this box is registered as the
        // one being placed.
        DryOcean307.placing(this.getBoundingBox(), () -> {
            super.postProcess(level, structureManager, generator,
                    RandomSource.create(this.seed ^ chunkPos.pack()), chunkBounds, chunkPos, referencePos);
            BoundingBox box = this.getBoundingBox();
            // Clamping to the chunk bounds keeps every write below inside the chunk being
            // generated.
            int minX = Math.max(box.minX(), chunkBounds.minX());
            int maxX = Math.min(box.maxX(), chunkBounds.maxX());
            int minZ = Math.max(box.minZ(), chunkBounds.minZ());
            int maxZ = Math.min(box.maxZ(), chunkBounds.maxZ());
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int y = box.minY(); y <= box.maxY(); y++) {
                        BlockPos position = new BlockPos(x, y, z);
                        BlockState state = level.getBlockState(position);
                        // Loose water becomes air, and waterlogged blocks, including those placed
                        // by the template, are set dry.
                        if (state.is(Blocks.WATER)) {
                            level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        } else if (state.hasProperty(BlockStateProperties.WATERLOGGED)
                                && state.getValue(BlockStateProperties.WATERLOGGED)) {
                            level.setBlock(position, state.setValue(BlockStateProperties.WATERLOGGED, false),
                                    Block.UPDATE_CLIENTS);
                        }
                    }
                    // About one column in seven is picked for coral; floorMod keeps negative
                    // hashes in the range 0 to 6.
                    long hash = mix(this.seed ^ BlockPos.asLong(x, 0, z));
                    if (Math.floorMod(hash, 7) != 0) {
                        continue;
                    }
                    // Looks for the lowest air block, excluding the box's bottom and top layers,
                    // that stands on a sturdy top face other than a chest.
                    for (int y = box.minY() + 1; y < box.maxY(); y++) {
                        BlockPos position = new BlockPos(x, y, z);
                        BlockState support = level.getBlockState(position.below());
                        if (!level.getBlockState(position).isAir()
                                || !support.isFaceSturdy(level, position.below(), Direction.UP)
                                || support.is(Blocks.CHEST)) {
                            continue;
                        }
                        // Bits above the lowest eight of the same hash choose the coral kind,
                        // independently of the one-in-seven test.
                        Block coral = switch (Math.floorMod(hash >>> 8, 4)) {
                            case 0 -> Blocks.DEAD_BRAIN_CORAL_BLOCK;
                            case 1 -> Blocks.DEAD_TUBE_CORAL;
                            case 2 -> Blocks.DEAD_FIRE_CORAL;
                            default -> Blocks.DEAD_BUBBLE_CORAL;
                        };
                        BlockState state = coral.defaultBlockState();
                        if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
                            state = state.setValue(BlockStateProperties.WATERLOGGED, false);
                        }
                        // Placement happens only if the coral can survive there, yet the loop
                        // stops at the first candidate either way, so each column gets at most one
                        // try.
                        if (state.canSurvive(level, position)) {
                            level.setBlock(position, state, Block.UPDATE_CLIENTS);
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Scrambles all 64 bits, so neighbouring columns give unrelated hashes.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
