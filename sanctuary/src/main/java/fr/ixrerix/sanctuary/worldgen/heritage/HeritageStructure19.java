/*
 * Turns the generator's shared heritage plan into structure pieces for one visited chunk. It acts
 * only for a SanctuaryChunkGenerator on root generation 19 to 24 with experimental structures on,
 * and only in a chunk whose island is an origin island of that generation. Every segment and site
 * starting in this chunk is wrapped in a piece class chosen by generation. The pieces are then
 * checked to stay within seven chunks, and a locator is picked.
 */
package fr.ixrerix.sanctuary.worldgen.heritage;

import com.mojang.serialization.MapCodec;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Places the planned heritage pieces that start in the visited chunk. */
public final class HeritageStructure19 extends Structure {
    public static final MapCodec<HeritageStructure19> CODEC = simpleCodec(HeritageStructure19::new);

    public HeritageStructure19(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // && binds tighter than ||, so this declines when the generator is another type, or its
        // generation is outside 19..24, or experimental structures are off.
        if (!(context.chunkGenerator() instanceof SanctuaryChunkGenerator generator)
                || generator.rootGeneration() != 19
                && generator.rootGeneration() != 20
                && generator.rootGeneration() != 21
                && generator.rootGeneration() != 22
                && generator.rootGeneration() != 23
                && generator.rootGeneration() != 24
                || !generator.experimentalStructures()) {
            return Optional.empty();
        }
        ExpansionIsland island = generator.islandForChunk(context.chunkPos().x(), context.chunkPos().z());
        // Declines when no island covers the chunk, the island is not an origin, or it belongs to
        // another generation.
        if (island == null || !island.origin() || island.generation() != generator.rootGeneration()) {
            return Optional.empty();
        }
        HeritagePlan19 plan = generator.heritagePlan19();
        int x = context.chunkPos().x();
        int z = context.chunkPos().z();
        var pieces = new ArrayList<StructurePiece>();
        for (HeritagePlan19.Segment segment : plan.segments()) {
            if (segment.startChunkX() == x && segment.startChunkZ() == z) {
                // Generations 21 to 24 use HeritagePiece21, generation 20 uses HeritagePiece20,
                // and the remaining accepted generation, 19, uses HeritagePiece19; sites below use
                // the same choice.
                pieces.add(generator.rootGeneration() == 21
                        || generator.rootGeneration() == 22
                        || generator.rootGeneration() == 23
                        || generator.rootGeneration() == 24
                        ? new HeritagePiece21(segment)
                        : generator.rootGeneration() == 20
                        ? new HeritagePiece20(segment)
                        : new HeritagePiece19(segment));
            }
        }
        for (HeritagePlan19.Site site : plan.sites()) {
            if (site.startChunkX() == x && site.startChunkZ() == z) {
                pieces.add(generator.rootGeneration() == 21
                        || generator.rootGeneration() == 22
                        || generator.rootGeneration() == 23
                        || generator.rootGeneration() == 24
                        ? new HeritagePiece21(site)
                        : generator.rootGeneration() == 20
                        ? new HeritagePiece20(site)
                        : new HeritagePiece19(site));
            }
        }
        // No planned piece starts here, so this chunk gets no structure.
        if (pieces.isEmpty()) {
            return Optional.empty();
        }
        for (var piece : pieces) {
            var box = piece.getBoundingBox();
            // floorDiv rounds negative block coordinates down to their chunk. In chunk x 3, a box
            // with minX -70 lies in chunk -5, eight chunks away, so this throws.
            if (Math.abs((long) Math.floorDiv(box.minX(), 16) - x) > 7
                    || Math.abs((long) Math.floorDiv(box.maxX(), 16) - x) > 7
                    || Math.abs((long) Math.floorDiv(box.minZ(), 16) - z) > 7
                    || Math.abs((long) Math.floorDiv(box.maxZ(), 16) - z) > 7) {
                throw new IllegalStateException("Heritage piece exceeds its local native reference contract");
            }
        }
        // Uses the first piece that reports itself as a site, or else the first piece. The list is
        // non-empty here because the empty case returned above.
        BlockPos locator = pieces.stream()
                .filter(piece -> piece instanceof HeritagePiece19 old && old.isSite()
                        || piece instanceof HeritagePiece20 detail && detail.isSite()
                        || piece instanceof HeritagePiece21 current && current.isSite())
                .findFirst()
                .orElse(pieces.getFirst())
                .getLocatorPosition();
        // The builder adds the pieces in list order: segments first, then sites.
        return Optional.of(new GenerationStub(locator, builder -> pieces.forEach(builder::addPiece)));
    }

    @Override
    public StructureType<?> type() {
        return HeritageStructures19.TYPE;
    }
}
