/*
 * Reads a chunk's post-processing queue and records which planned spring sources and outlets in
 * that chunk are still marked there, so capturePending must run while those marks are present.
 * finish then uses that record to clear decorations such as vegetation, leaves or logs from each
 * outlet and to schedule a water tick on each source that still holds a water source. Both methods
 * do nothing unless the level uses the woodland generator settings.
 */
package fr.ixrerix.sanctuary.worldgen;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.material.Fluids;

public final class WoodlandSpringOutlets {

    /**
     * Positions captured by capturePending. The compact constructor stores immutable copies, so
     * later changes to the caller's lists do not reach this record.
     */
    public record Pending(List<LayeredHydrology.Position> sources, List<LayeredHydrology.Position> outlets) {
        public static final Pending EMPTY = new Pending(List.of(), List.of());

        public Pending {
            sources = List.copyOf(sources);
            outlets = List.copyOf(outlets);
        }

        public boolean isEmpty() {
            return sources.isEmpty() && outlets.isEmpty();
        }
    }

    private WoodlandSpringOutlets() {}

    public static Pending capturePending(ServerLevel level, LevelChunk chunk) {
        if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)
                || !WoodlandHydrologyRuntime.enabled(generator)) {
            return Pending.EMPTY;
        }
        boolean queued = false;
        // A quick scan for any non-empty section queue avoids building the plan for chunks with
        // nothing queued.
        for (ShortList postponed : chunk.getPostProcessing()) {
            if (postponed != null && !postponed.isEmpty()) {
                queued = true;
                break;
            }
        }
        if (!queued) {
            return Pending.EMPTY;
        }
        LayeredHydrology.Plan plan = WoodlandHydrologyRuntime.plan(generator, level.getChunkSource().randomState());
        List<LayeredHydrology.Position> sources = new ArrayList<>();
        List<LayeredHydrology.Position> outlets = new ArrayList<>();
        // Each source and outlet is kept only if it lies in this chunk and is still marked for
        // post-processing.
        for (LayeredHydrology.Spring spring : plan.springs()) {
            if (markedHere(chunk, spring.source())) {
                sources.add(spring.source());
            }
            if (markedHere(chunk, spring.outlet())) {
                outlets.add(spring.outlet());
            }
        }
        return new Pending(sources, outlets);
    }

    public static void finish(ServerLevel level, LevelChunk chunk, Pending pending) {
        if (pending.isEmpty()) {
            return;
        }
        if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)
                || !WoodlandHydrologyRuntime.enabled(generator)) {
            return;
        }
        RandomState random = level.getChunkSource().randomState();
        DensityFunction density = generator.generatorSettings().value().noiseRouter().finalDensity();
        for (LayeredHydrology.Position outlet : pending.outlets()) {
            if (!owns(chunk, outlet)) {
                throw new IllegalArgumentException("An outlet belongs to another chunk: " + outlet);
            }
            // A positive final density means the noise terrain is solid at that point. An outlet
            // must be open in the unmodified terrain, so such a plan is rejected.
            if (random.sampleBlockValueUncached(density, outlet.x(), outlet.y(), outlet.z()) > 0.0F) {
                throw new IllegalStateException("A spring outlet must already be natural air: " + outlet);
            }
            BlockPos position = blockPos(outlet);
            BlockState existing = chunk.getBlockState(position);
            // Only decorations without a block entity are cleared; anything else at the outlet
            // stays in place.
            if (removableDecoration(existing)) {
                // Clear the decoration with neighbour and client updates.
                level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        for (LayeredHydrology.Position source : pending.sources()) {
            if (!owns(chunk, source)) {
                throw new IllegalArgumentException("A source belongs to another chunk: " + source);
            }
            BlockPos position = blockPos(source);
            BlockState state = chunk.getBlockState(position);
            // Only a water source is ticked, so a source that was replaced or became flowing is
            // left alone. The tick, at water's normal delay, lets the water start spreading.
            if (state.is(Blocks.WATER) && state.getFluidState().isSource()) {
                level.scheduleTick(position, Fluids.WATER, Fluids.WATER.getTickDelay(level));
            }
        }
    }

    private static boolean markedHere(LevelChunk chunk, LayeredHydrology.Position position) {
        if (!owns(chunk, position)) {
            return false;
        }
        // Checks the queue for the section holding y for the block's packed local offset.
        ShortList queue = chunk.getPostProcessing()[chunk.getSectionIndex(position.y())];
        return queue != null && queue.contains(ProtoChunk.packOffsetCoordinates(blockPos(position)));
    }

    private static boolean owns(LevelChunk chunk, LayeredHydrology.Position position) {
        // Because >> 4 floors, this also works for negative coordinates: x -17 is chunk -2.
        return position.x() >> 4 == chunk.getPos().x() && position.z() >> 4 == chunk.getPos().z();
    }

    private static BlockPos blockPos(LayeredHydrology.Position position) {
        return new BlockPos(position.x(), position.y(), position.z());
    }

    private static boolean removableDecoration(BlockState state) {
        if (state.hasBlockEntity()) {
            return false;
        }
        // Leaves and logs also count as decoration, so they are removed when they sit on an
        // outlet.
        return state.is(Blocks.GLOW_LICHEN)
                || state.is(Blocks.VINE)
                || state.is(Blocks.MOSS_CARPET)
                || state.getBlock() instanceof VegetationBlock
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS);
    }
}
