/*
 * Adds two bounded touches to an already shaped island, one chunk at a time through apply, and
 * only for volcanic or wet islands (origin island, or humid, tropical or cold_humid climate). A
 * seeded column is searched for a stone or deepslate surface block sealed on five sides, and that
 * block becomes a water or lava source. Volcanic islands also get their inner stone repainted.
 * Every chunk derives the same pocket column from the island seed through unit.
 */
package fr.ixrerix.sanctuary.expansion;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Complément borné au relief : une poche de fluide retenue en roche (eau sur
 * les îles humides, lave dans le cratère volcanique) et une palette minérale
 * volcanique autour du centre. Le fluide n'est posé que si le dessous et les
 * quatre faces latérales de la cavité sont de la roche réellement pleine.
 */
public final class ExpansionTerrain {
    private ExpansionTerrain() {
    }

    public static void apply(ExpansionIsland island, ChunkAccess chunk) {
        boolean volcanic = island.relief().equals("volcano");
        boolean wet = !volcanic && (island.origin() || island.climate().equals("humid") || island.climate().equals("tropical") || island.climate().equals("cold_humid"));
        if (!volcanic && !wet) {
            return;
        }
        // The pocket is found before repainting because the search needs stone or deepslate on
        // top, which the palette replaces. The palette may then repaint the chosen block, and the
        // fluid write below overwrites it.
        BlockPos pocket = retainedPocket(island, chunk, volcanic);
        if (volcanic) {
            volcanicPalette(island, chunk);
        }
        if (pocket == null) {
            return;
        }
        // Marking the position lets post-processing revisit the new fluid, and the two worldgen
        // heightmaps are then primed again.
        chunk.setBlockState(pocket, (volcanic ? Blocks.LAVA : Blocks.WATER).defaultBlockState(), 0);
        chunk.markPosForPostProcessing(pocket);
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG));
    }

    /**
     * For a volcano each axis offset is 2 to maximum blocks: radius 200 gives maximum 9, so
     * offsets run 2..9. Other islands use 16% to 34% of the radius: radius 100 gives 16..34. A
     * separate draw picks each sign. The returned y is 0, and callers use only x and z.
     */
    public static BlockPos pocketCandidate(ExpansionIsland island) {
        long seed = island.seed() ^ 0xA12F101DL;
        int dx;
        int dz;
        if (island.relief().equals("volcano")) {
            int maximum = Math.clamp((int) Math.floor(island.radius() * 0.045), 2, 11);
            dx = (2 + (int) Math.floor(unit(seed) * (maximum - 1))) * (unit(seed + 1L) < 0.5 ? -1 : 1);
            dz = (2 + (int) Math.floor(unit(seed + 2L) * (maximum - 1))) * (unit(seed + 3L) < 0.5 ? -1 : 1);
        } else {
            dx = (int) Math.round(island.radius() * (0.16 + 0.18 * unit(seed))) * (unit(seed + 1L) < 0.5 ? -1 : 1);
            dz = (int) Math.round(island.radius() * (0.16 + 0.18 * unit(seed + 2L))) * (unit(seed + 3L) < 0.5 ? -1 : 1);
        }
        // Keeping the column off chunk edges keeps its four side neighbours in the same chunk for
        // the seal checks.
        int x = insideChunk(island.centerX() + dx);
        int z = insideChunk(island.centerZ() + dz);
        return new BlockPos(x, 0, z);
    }

    private static BlockPos retainedPocket(ExpansionIsland island, ChunkAccess chunk, boolean volcanic) {
        BlockPos column = pocketCandidate(island);
        int x = column.getX();
        int z = column.getZ();
        // Only the chunk holding the column places the pocket, and a volcanic pocket must also lie
        // in the crater.
        if (x >> 4 != chunk.getPos().x() || z >> 4 != chunk.getPos().z() || !island.contains(x, z)
                || volcanic && !ExpansionRelief.inCrater(island, x, z)) {
            return null;
        }
        int bottom = Math.max(chunk.getMinY() + 1, (int) Math.ceil(ExpansionRelief.worldY(island, volcanic ? 176.0 : 160.0)));
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        // The scan starts one below the top so above() stays inside the chunk, and bottom is at
        // least one above the lowest layer so below() does too. Only the first non-air block is
        // judged: if it fails any check, no pocket is made and nothing deeper is tried.
        for (int y = chunk.getMinY() + chunk.getHeight() - 2; y >= bottom; y--) {
            position.set(x, y, z);
            BlockState current = chunk.getBlockState(position);
            if (current.isAir()) {
                continue;
            }
            if (!naturalRock(current) || !chunk.getBlockState(position.above()).isAir()) {
                return null;
            }
            BlockPos candidate = position.immutable();
            if (!sealedSupport(chunk, candidate.below(), volcanic)
                    || !sealedSupport(chunk, candidate.north(), volcanic)
                    || !sealedSupport(chunk, candidate.south(), volcanic)
                    || !sealedSupport(chunk, candidate.west(), volcanic)
                    || !sealedSupport(chunk, candidate.east(), volcanic)) {
                return null;
            }
            return candidate;
        }
        return null;
    }

    /**
     * A side seals when it is a listed rock with no fluid and a full collision cube. Next to lava,
     * it must also be unable to be set alight by lava.
     */
    private static boolean sealedSupport(ChunkAccess chunk, BlockPos position, boolean volcanic) {
        BlockState support = chunk.getBlockState(position);
        boolean rock = naturalRock(support) || support.is(Blocks.ANDESITE) || support.is(Blocks.DIORITE)
                || support.is(Blocks.GRANITE) || support.is(Blocks.TUFF) || support.is(Blocks.CALCITE)
                || support.is(Blocks.BASALT) || support.is(Blocks.SMOOTH_BASALT) || support.is(Blocks.BLACKSTONE)
                || support.is(Blocks.OBSIDIAN) || support.is(Blocks.MAGMA_BLOCK);
        return rock && support.getFluidState().isEmpty() && (!volcanic || !support.ignitedByLava())
                && support.isCollisionShapeFullBlock(chunk, position);
    }

    private static void volcanicPalette(ExpansionIsland island, ChunkAccess chunk) {
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        int minY = Math.max(chunk.getMinY(), (int) Math.floor(ExpansionRelief.worldY(island, 160.0)));
        int maxY = Math.min(chunk.getMinY() + chunk.getHeight() - 1, (int) Math.ceil(ExpansionRelief.worldY(island, 330.0)));
        // A diameter of 300 gives 300 / 64 = 4, so the pattern changes in 4 by 4 column patches.
        // The size is bounded to 2..8.
        int patchSize = Math.clamp(island.diameter() / 64, 2, 8);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                double radial = Math.hypot((double) x - island.centerX(), (double) z - island.centerZ()) / island.radius();
                if (radial >= 0.62 || !island.contains(x, z)) {
                    continue;
                }
                // floorDiv keeps patches aligned on negative offsets: offset -1 with patch 4 lies
                // in patch -1, not 0.
                long column = island.seed() ^ (Math.floorDiv(x - island.centerX(), patchSize) * -7046029254386353131L)
                        ^ (Math.floorDiv(z - island.centerZ(), patchSize) * 7146057691288625177L);
                for (int y = minY; y <= maxY; y++) {
                    position.set(x, y, z);
                    if (!naturalRock(chunk.getBlockState(position))) {
                        continue;
                    }
                    // There is one draw per patch and 4-block layer. Hot rock (inner 28%,
                    // reference height up to 230) gets obsidian below 0.055 and magma below 0.14.
                    // Any rock gets blackstone below 0.44, and basalt otherwise.
                    double pick = unit(column ^ (Math.floorDiv(y, 4) * -7723592293110705685L));
                    boolean hot = radial < 0.28 && ExpansionRelief.referenceY(island, y) <= 230.0;
                    BlockState replacement = hot && pick < 0.055 ? Blocks.OBSIDIAN.defaultBlockState()
                            : hot && pick < 0.14 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : pick < 0.44 ? Blocks.BLACKSTONE.defaultBlockState()
                            : Blocks.BASALT.defaultBlockState();
                    chunk.setBlockState(position, replacement, 0);
                }
            }
        }
    }

    private static boolean naturalRock(BlockState state) {
        return state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE);
    }

    private static int insideChunk(int coordinate) {
        // Clamps the local part to 1..14 and keeps the chunk part: 47 becomes 32 + 14 = 46, and -1
        // becomes -16 + 14 = -2.
        return (coordinate & ~15) + Math.clamp(coordinate & 15, 1, 14);
    }

    /**
     * Mixes the bits and scales the top 53 bits by 2^-53, giving a double in [0, 1).
     */
    private static double unit(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return ((value ^ (value >>> 31)) >>> 11) * 0x1.0p-53;
    }
}
