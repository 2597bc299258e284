/*
 * Scatters vanilla ore features through the stone body of an island chunk. place returns at once
 * unless an island is given and the generator's rootGeneration() is 24. It then samples one base
 * noise column at the chunk centre to find the lowest and highest base-stone heights, and returns
 * if they are less than 24 blocks apart. Each DEPOSITS entry draws its attempts from its own
 * RandomSource, maps a random depth fraction onto that stone span, and places the feature only
 * where the level already holds base stone.
 */
package fr.ixrerix.sanctuary.worldgen;

import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class IslandOres28 {
    /**
     * feature is a path in the vanilla namespace; minDepth and maxDepth are fractions of the stone
     * span, where 0 is the top stone height and 1 the bottom.
     */
    private record Deposit(String feature, int attempts, double minDepth, double maxDepth) {
    }

    private static final Deposit[] DEPOSITS = {
            new Deposit("ore_coal", 8, 0.05, 0.65),
            new Deposit("ore_iron", 7, 0.12, 0.88),
            new Deposit("ore_copper_small", 6, 0.10, 0.66),
            new Deposit("ore_gold", 2, 0.52, 0.90),
            new Deposit("ore_redstone", 3, 0.56, 0.92),
            new Deposit("ore_lapis", 2, 0.30, 0.82),
            new Deposit("ore_diamond_small", 2, 0.70, 0.94),
            new Deposit("ore_emerald", 1, 0.25, 0.85)
    };

    private IslandOres28() {
    }

    public static void place(WorldGenLevel level, ExpansionChunkGenerator generator, ChunkAccess chunk,
                             ExpansionIsland island) {
        if (island == null || generator.rootGeneration() != 24) {
            return;
        }

        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        NoiseColumn column = generator.getBaseColumn(minX + 8, minZ + 8, level, generator.randomState(island));
        int top = -1;
        int bottom = -1;
        // Scans heights 1 to 382 of the sampled column; bottom keeps the first stone height found
        // and top the last, so air gaps between them still count toward the span.
        for (int y = 1; y < 383; y++) {
            if (column.getBlock(y).is(BlockTags.BASE_STONE_OVERWORLD)) {
                if (bottom < 0) {
                    bottom = y;
                }
                top = y;
            }
        }
        if (top - bottom < 24) {
            return;
        }

        Registry<Feature> registry = level.registryAccess().lookupOrThrow(Registries.FEATURE);
        for (int index = 0; index < DEPOSITS.length; index++) {
            Deposit deposit = DEPOSITS[index];
            // A missing feature aborts generation with an exception instead of silently skipping
            // the deposit.
            Feature feature = registry.getValue(Identifier.withDefaultNamespace(deposit.feature()));
            if (feature == null) {
                throw new IllegalStateException("Missing native ore " + deposit.feature());
            }
            // Seeded from the island seed, the chunk's minimum X and Z, the deposit index and a
            // fixed constant.
            RandomSource random = RandomSource.create(WoodlandGroveGeometry.seed(
                    island.seed(), minX, index, minZ, 2624229L));
            for (int attempt = 0; attempt < deposit.attempts(); attempt++) {
                double depth = deposit.minDepth() + random.nextDouble()
                        * (deposit.maxDepth() - deposit.minDepth());
                // Example: top 200, bottom 100 and depth 0.5 give y = round(200 - 0.5 × 100) =
                // 150.
                int y = (int) Math.round(top - depth * (top - bottom));
                // nextInt(6) yields 0 to 5, so X and Z fall 5 to 10 blocks into the chunk.
                BlockPos position = new BlockPos(
                        minX + 5 + random.nextInt(6),
                        y,
                        minZ + 5 + random.nextInt(6));
                // The column was sampled from the island's random state, while this check reads
                // the block actually present in the level.
                if (level.getBlockState(position).is(BlockTags.BASE_STONE_OVERWORLD)) {
                    feature.place(level, generator, random, position);
                }
            }
        }
    }
}
