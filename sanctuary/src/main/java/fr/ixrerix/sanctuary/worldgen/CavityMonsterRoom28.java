/*
 * Places at most one vanilla monster room per chunk, and only for generation-24 islands on a
 * generator whose root generation is 24 while structures are enabled. Nine columns are scanned for
 * spots with a solid block below, a solid block four above and two-high air four blocks to one
 * side. The spots are then ordered by a seed built from the island seed and chunk. Up to 32 of
 * them are tried in turn; each must pass safe before the vanilla feature may place there. After
 * the first success, plants around the room that can no longer survive are removed.
 */
package fr.ixrerix.sanctuary.worldgen;

import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.MonsterRoomFeature;

/**
 * Already-existing caves may receive one ordinary vanilla monster-room placement per chunk.
 */
public final class CavityMonsterRoom28 {
    /**
     * One shared feature instance; every placement gets its own seeded RandomSource, so the result
     * depends only on the position and seed.
     */
    private static final MonsterRoomFeature NATIVE = new MonsterRoomFeature();
    /**
     * Caps how many sorted candidates are examined, counting those rejected by safe or by the
     * feature.
     */
    private static final int MAX_ATTEMPTS = 32;

    private CavityMonsterRoom28() {}

    public static void decorate(WorldGenLevel level, ChunkGenerator generator,
            ChunkAccess access) {
        if (!(generator instanceof ExpansionChunkGenerator expansion)
                || expansion.rootGeneration() != 24
                || !level.getLevel().structureManager().shouldGenerateStructures()) return;
        ChunkPos chunk = access.getPos();
        ExpansionIsland island = expansion.islandForChunk(chunk.x(), chunk.z());
        if (island == null || island.generation() != 24) return;

        // The same island and chunk always give the same seed and therefore the same candidate
        // order and room.
        long seed = WoodlandGroveGeometry.seed(island.seed(), chunk.x(), 28,
                chunk.z(), 0xD086E028L);
        ArrayList<BlockPos> candidates = new ArrayList<>();
        // For example, with a world minimum of -64 the scan starts at y 32, since -62 is below 32.
        int minY = Math.max(level.getMinY() + 2, 32);
        int maxY = Math.min(level.getMaxY() - 6, 280);
        // Candidates have solid floor and ceiling and open cave air four blocks to one side.
        for (int dx : new int[] {4, 8, 11}) for (int dz : new int[] {4, 8, 11}) {
            int x = chunk.getMinBlockX() + dx;
            int z = chunk.getMinBlockZ() + dz;
            for (int y = minY; y <= maxY; y++) {
                BlockPos p = new BlockPos(x, y, z);
                if (!level.getBlockState(p.below()).isSolid()
                        || !level.getBlockState(p.above(4)).isSolid()) continue;
                boolean hasNativeAir = false;
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    BlockPos neighbour = p.relative(side, 4);
                    if (level.getBlockState(neighbour).isAir()
                            && level.getBlockState(neighbour.above()).isAir()) {
                        hasNativeAir = true;
                        break;
                    }
                }
                if (hasNativeAir) candidates.add(p);
            }
        }
        // Sorting by a positional hash replaces the bottom-up scan order with a deterministic but
        // scattered one.
        candidates.sort(Comparator.comparingLong(
                p -> WoodlandGroveGeometry.seed(seed, p.getX(),
                p.getY(), p.getZ(), 0x1CL)));

        int considered = 0;
        for (BlockPos p : candidates) {
            // The counter advances before safe is checked, so rejected candidates use up attempts
            // too.
            if (considered++ >= MAX_ATTEMPTS) return;
            if (!safe(level, expansion, p, island.id())) continue;
            // The vanilla feature applies its own checks and returns false when it rejects a spot,
            // and the loop moves to the next candidate.
            if (!NATIVE.place(level, generator,
                    RandomSource.create(WoodlandGroveGeometry.seed(
                            seed, p.getX(), p.getY(), p.getZ(), 0xC0128L)), p)) continue;
            // Scans a 9-by-7-by-9 box around the room for plants or sugar cane whose support may
            // have been carved away; UPDATE_CLIENTS sets air without neighbour updates.
            for (int dy = -1; dy <= 5; dy++) for (int dx = -4; dx <= 4; dx++)
                for (int dz = -4; dz <= 4; dz++) {
                    BlockPos plant = p.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(plant);
                    if ((state.getBlock() instanceof VegetationBlock
                            || state.getBlock() instanceof SugarCaneBlock)
                            && !state.canSurvive(level, plant)) {
                        level.setBlock(plant, Blocks.AIR.defaultBlockState(),
                                Block.UPDATE_CLIENTS);
                    }
                }
            // Stops after the first room placed, which keeps the limit of one room per chunk.
            return;
        }
    }

    /**
     * Checks a 9-by-9 box from one below to four above the origin: each block's chunk must belong
     * to the same island id, hold no fluid, block entity or bedrock and, on a
     * SanctuaryChunkGenerator, be free of protected decoration.
     */
    private static boolean safe(WorldGenLevel level, ExpansionChunkGenerator expansion,
            BlockPos origin, String ownerId) {
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
            for (int dy = -1; dy <= 4; dy++) {
                BlockPos p = origin.offset(dx, dy, dz);
                ExpansionIsland owner = expansion.islandForChunk(p.getX() >> 4, p.getZ() >> 4);
                if (owner == null || !owner.id().equals(ownerId)) return false;
                BlockState state = level.getBlockState(p);
                if (!state.getFluidState().isEmpty() || state.hasBlockEntity()
                        || state.is(Blocks.BEDROCK)) return false;
                if (expansion instanceof SanctuaryChunkGenerator sanctuary
                        && (sanctuary.protectsDecoration(p)
                        || sanctuary.protectsCityDecoration(p))) return false;
            }
        return true;
    }
}
