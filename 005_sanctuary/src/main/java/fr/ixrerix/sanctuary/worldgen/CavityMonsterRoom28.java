/*
 * Places at most one vanilla monster room in a chunk of a generation 24 island, next to an
 * existing cave opening. A seed derived from the island seed and the chunk position picks one
 * chunk in three. The code scans four fixed columns for floor and ceiling pairs with open air four
 * blocks to the side, and sorts those candidates into a seeded order. It then tries them one by
 * one until the vanilla feature succeeds. A candidate is used only if the room's whole footprint
 * belongs to the same island and holds no fluid, block entity, bedrock or protected decoration.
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.MonsterRoomFeature;

/**
 * Places a vanilla monster room next to cave openings on generation 24 islands.
 */
public final class CavityMonsterRoom28 {
    /**
     * A single stateless feature instance serves every placement.
     */
    private static final MonsterRoomFeature NATIVE = new MonsterRoomFeature();
    /**
     * The limit counts examined candidates, including those that fail the safety check.
     */
    private static final int MAX_ATTEMPTS = 8;

    private CavityMonsterRoom28() {
    }

    public static void decorate(
            WorldGenLevel level,
            ChunkGenerator generator,
            ChunkAccess chunk
    ) {
        // The world must have structure generation enabled as well as a generation 24 root.
        if (!(generator instanceof ExpansionChunkGenerator expansion)
                || expansion.rootGeneration() != 24
                || !level.getLevel().structureManager().shouldGenerateStructures())
            return;

        ChunkPos chunkPos = chunk.getPos();
        ExpansionIsland island = expansion.islandForChunk(chunkPos.x(), chunkPos.z());
        if (island == null || island.generation() != 24) return;

        // The chunk seed depends only on the island seed and the chunk position, so repeated
        // generation picks the same chunks and candidates.
        long cellSeed = WoodlandGroveGeometry.seed(island.seed(),
                chunkPos.x(), 28, chunkPos.z(), 3498500136L);
        // Only one chunk in three tries to place a room.
        if (Math.floorMod(cellSeed, 3L) != 0L) return;

        var candidates = new ArrayList<BlockPos>();
        // The y range is clamped to both the world and fixed bounds; with a world from -64 to 320
        // this gives 32 to 280 (max(-62, 32) and min(314, 280)).
        int minY = Math.max(level.getMinY() + 2, 32);
        int maxY = Math.min(level.getMaxY() - 6, 280);
        // Four columns, at local (4,4), (4,11), (11,4) and (11,11), are sampled instead of every
        // column.
        for (int offsetX : new int[] {4, 11}) {
            for (int offsetZ : new int[] {4, 11}) {
                int x = chunkPos.getMinBlockX() + offsetX;
                int z = chunkPos.getMinBlockZ() + offsetZ;
                for (int y = minY; y <= maxY; y++) {
                    var pos = new BlockPos(x, y, z);
                    // A candidate needs solid ground below it and a solid block four above it,
                    // roughly the room's floor and ceiling.
                    if (level.getBlockState(pos.below()).isSolid()
                            && level.getBlockState(pos.above(4)).isSolid()) {
                        boolean cavity = false;
                        // Air two blocks high, four blocks away in any horizontal direction, marks
                        // the cave opening that the room will face.
                        for (var direction : Direction.Plane.HORIZONTAL) {
                            var wall = pos.relative(direction, 4);
                            if (level.getBlockState(wall).isAir()
                                    && level.getBlockState(wall.above()).isAir()) {
                                cavity = true;
                                break;
                            }
                        }
                        if (cavity) candidates.add(pos);
                    }
                }
            }
        }
        // Sorting by a per-position hash gives a shuffled order that is still the same for the
        // same chunk.
        candidates.sort(Comparator.comparingLong(pos -> WoodlandGroveGeometry.seed(
                cellSeed, pos.getX(), pos.getY(), pos.getZ(), 28)));

        int attempts = 0;
        for (var pos : candidates) {
            // The attempt counter rises before the safety check, so at most eight candidates are
            // ever looked at.
            if (attempts++ >= MAX_ATTEMPTS) break;
            if (!safe(level, expansion, pos, island.id())) continue;
            var random = RandomSource.create(WoodlandGroveGeometry.seed(
                    cellSeed, pos.getX(), pos.getY(), pos.getZ(), 786728L));
            // The first successful placement ends the method, which keeps it to one room per
            // chunk.
            if (NATIVE.place(level, generator, random, pos)) return;
        }
    }

    /**
     * Checks a 9 by 9 by 6 box (486 blocks, from one below the center to four above) and fails on
     * the first block that violates any rule.
     */
    private static boolean safe(
            WorldGenLevel level,
            ExpansionChunkGenerator expansion,
            BlockPos center,
            String islandId
    ) {
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                for (int y = -1; y <= 4; y++) {
                    var pos = center.offset(x, y, z);
                    var owner = expansion.islandForChunk(
                            pos.getX() >> 4,
                            pos.getZ() >> 4);
                    if (owner == null || !owner.id().equals(islandId)) return false;
                    BlockState state = level.getBlockState(pos);
                    if (!state.getFluidState().isEmpty() || state.hasBlockEntity()
                            || state.is(Blocks.BEDROCK)) return false;
                    if (expansion instanceof SanctuaryChunkGenerator sanctuary
                            && (sanctuary.protectsDecoration(pos)
                            || sanctuary.protectsCityDecoration(pos))) return false;
                }
            }
        }
        return true;
    }
}
