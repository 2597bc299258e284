/*
 * Fills a bitset over the chunk's 16x16 columns and heights 0 to 383, then answers per-block
 * queries from it. create() gathers hydrology region plans that reach the chunk or its one-block
 * border and stamps padded boxes through flow, cube and box, all of which clip to the chunk.
 * protects() reads the bits back.
 */
package fr.ixrerix.sanctuary.worldgen;

import java.util.BitSet;

import net.minecraft.core.BlockPos;

/** Per-chunk mask preventing natural features from touching deliberately shaped water or lava. */
public final class SanctuaryDecorationProtection {
    private final int minX;
    private final int minZ;
    /**
     * Bit index is (localX * 16 + localZ) * 384 + y, so each column owns 384 bits in a row; e.g.
     * local (2, 5) at y 70 is bit 37 * 384 + 70 = 14278.
     */
    private final BitSet mask = new BitSet(16 * 16 * 384);

    private SanctuaryDecorationProtection(int chunkX, int chunkZ) {
        minX = chunkX * 16;
        minZ = chunkZ * 16;
    }

    /** Marks padded volumes around water cells, springs, spills and lava from plans touching this chunk or its border. */
    public static SanctuaryDecorationProtection create(PopulationGenerationContext.Binding binding,
                                                       int chunkX, int chunkZ) {
        SanctuaryDecorationProtection result = new SanctuaryDecorationProtection(chunkX, chunkZ);
        // Plans are requested for the chunk widened by one block on each side, matching the cell
        // filter below.
        for (PopulationHydrologyRuntime.RegionPlan region : PopulationHydrologyRuntime.plansIntersecting(
                binding.generator(), binding.random(), result.minX - 1, result.minZ - 1,
                result.minX + 16, result.minZ + 16)) {
            // Water cells are listed per chunk, so all nine chunks around this one are read to
            // catch neighbouring cells whose padded box still reaches in.
            for (int dx = chunkX - 1; dx <= chunkX + 1; dx++) {
                for (int dz = chunkZ - 1; dz <= chunkZ + 1; dz++) {
                    for (PopulationHydrology.Cell cell : region.water().cellsInChunk(dx, dz)) {
                        // A cell's box extends one block sideways, so only cells within one block
                        // of the chunk can touch it.
                        if (cell.x() < result.minX - 1 || cell.x() > result.minX + 16
                                || cell.z() < result.minZ - 1 || cell.z() > result.minZ + 16) continue;
                        // Runs from two blocks under the sediment bottom to one above carveTop;
                        // bedY 60, sediment 3 and carveTop 66 give y 55 to 67.
                        result.box(cell.x() - 1, cell.bedY() - cell.sedimentDepth() - 2, cell.z() - 1,
                                cell.x() + 1, cell.carveTop() + 1, cell.z() + 1);
                    }
                }
            }
            // Springs, spills and lava are not filtered by chunk, since box() clips them. Pads are
            // 2 around spring flow, 3 around spills, 8 around lava falls, 3 around each spring
            // source, and 2 around lava cells and supports.
            for (PopulationHydrology.Spring spring : region.water().springs()) {
                result.flow(spring.flowBounds(), 2);
                PopulationHydrology.Position source = spring.source();
                result.cube(source.x(), source.y(), source.z(), 3);
            }
            for (PopulationHydrology.Spill spill : region.water().spills()) result.flow(spill.flowBounds(), 3);
            for (PopulationHydrology.FlowBounds fall : region.lava().flowBounds()) result.flow(fall, 8);
            for (PopulationLavaDeposit.Cell cell : region.lava().cells()) result.cube(cell.x(), cell.y(), cell.z(), 2);
            for (PopulationLavaDeposit.Position support : region.lava().supports()) result.cube(support.x(), support.y(), support.z(), 2);
        }
        return result;
    }

    /**
     * Positions outside this chunk or outside heights 0 to 383 return false instead of indexing
     * out of range.
     */
    public boolean protects(BlockPos pos) {
        int x = pos.getX() - minX;
        int z = pos.getZ() - minZ;
        int y = pos.getY();
        return x >= 0 && x < 16 && z >= 0 && z < 16 && y >= 0 && y < 384
                && mask.get((x * 16 + z) * 384 + y);
    }

    /**
     * Overlapping boxes only set bits that are already set, so each block is counted once.
     */
    public int protectedBlocks() { return mask.cardinality(); }

    private void flow(PopulationHydrology.FlowBounds b, int pad) {
        box(b.minX() - pad, b.minY() - pad, b.minZ() - pad, b.maxX() + pad, b.maxY() + pad, b.maxZ() + pad);
    }

    private void cube(int x, int y, int z, int radius) {
        box(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
    }

    /**
     * Clips the inclusive box to the chunk and to heights 0 to 383, and does nothing if the height
     * range is empty. Each column is filled with one range call whose end is exclusive, hence hi +
     * 1.
     */
    private void box(int x1, int y1, int z1, int x2, int y2, int z2) {
        int lo = Math.max(0, y1);
        int hi = Math.min(383, y2);
        if (lo > hi) return;
        for (int x = Math.max(minX, x1); x <= Math.min(minX + 15, x2); x++) {
            for (int z = Math.max(minZ, z1); z <= Math.min(minZ + 15, z2); z++) {
                int column = ((x - minX) * 16 + z - minZ) * 384;
                mask.set(column + lo, column + hi + 1);
            }
        }
    }
}
