/*
 * Handles rift springs and lava falls in two steps. capturePending reads the chunk's
 * post-processing queues and keeps the planned sources and outlets that are queued in that chunk.
 * finish then takes that Pending for the same chunk, clears decoration at each outlet after
 * checking it is open, and schedules a tick on each source that still holds water or lava.
 * capturePending keeps only positions found in the queues, so it must run while they are present;
 * both steps do nothing unless the generator is noise-based with rift hydrology enabled.
 */
package fr.ixrerix.sanctuary.worldgen;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.material.Fluids;

public final class RiftSpringOutlets {
    /**
     * Sources and outlets are copied into unmodifiable lists that can mix water and lava
     * positions.
     */
    public record Pending(List<PopulationHydrology.Position> sources,
                          List<PopulationHydrology.Position> outlets) {
        public static final Pending EMPTY = new Pending(List.of(), List.of());

        public Pending {
            sources = List.copyOf(sources);
            outlets = List.copyOf(outlets);
        }

        public boolean isEmpty() {
            return this.sources.isEmpty() && this.outlets.isEmpty();
        }
    }

    private RiftSpringOutlets() {
    }

    public static Pending capturePending(ServerLevel level, LevelChunk chunk) {
        if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)
                || !RiftHydrologyRuntime.enabled(generator)) {
            return Pending.EMPTY;
        }

        // Checking for any non-empty section queue first avoids building the hydrology and lava
        // plans for chunks with nothing queued.
        boolean hasDeferredBlock = false;
        for (ShortList section : chunk.getPostProcessing()) {
            if (section != null && !section.isEmpty()) {
                hasDeferredBlock = true;
                break;
            }
        }
        if (!hasDeferredBlock) {
            /* Nothing is queued for post-processing in this chunk. */
            return Pending.EMPTY;
        }

        PopulationHydrology.Plan plan = RiftHydrologyRuntime.plan(generator, level.getChunkSource().randomState());
        List<PopulationHydrology.Position> sources = new ArrayList<>();
        List<PopulationHydrology.Position> outlets = new ArrayList<>();
        for (PopulationHydrology.Spring spring : plan.springs()) {
            // A position is kept only when this chunk owns it and its packed offset is in its
            // section's queue.
            if (markedHere(chunk, spring.source())) {
                sources.add(spring.source());
            }
            if (markedHere(chunk, spring.outlet())) {
                outlets.add(spring.outlet());
            }
        }
        for (PopulationLavaFlows.Fall fall : RiftHydrologyRuntime.lavaPlan(
                generator, level.getChunkSource().randomState()).falls()) {
            // Lava falls are converted to hydrology positions so both kinds share the same lists.
            PopulationHydrology.Position source = new PopulationHydrology.Position(
                    fall.source().x(), fall.source().y(), fall.source().z());
            PopulationHydrology.Position outlet = new PopulationHydrology.Position(
                    fall.outlet().x(), fall.outlet().y(), fall.outlet().z());
            if (markedHere(chunk, source)) {
                sources.add(source);
            }
            if (markedHere(chunk, outlet)) {
                outlets.add(outlet);
            }
        }
        return new Pending(sources, outlets);
    }

    public static void finish(ServerLevel level, LevelChunk chunk, Pending pending) {
        if (pending.isEmpty()
                || !(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)
                || !RiftHydrologyRuntime.enabled(generator)) {
            return;
        }

        RandomState random = level.getChunkSource().randomState();
        DensityFunction finalDensity = generator.generatorSettings().value().noiseRouter().finalDensity();
        for (PopulationHydrology.Position outlet : pending.outlets()) {
            if (!owns(chunk, outlet)) {
                throw new IllegalArgumentException("An outlet belongs to another chunk: " + outlet);
            }
            // The hydrology cell for the outlet column, or null when the plan has no cell there.
            PopulationHydrology.Cell modified = RiftHydrologyRuntime.plan(generator, random)
                    .cellAt(outlet.x(), outlet.z());
            // An outlet is a planned hole when it is above both the water level and the bed and no
            // higher than carveTop; for example, waterY 60, bedY 58 and carveTop 70 admit y 61 to
            // 70.
            boolean declaresAnExceptionalHole = modified != null
                    && outlet.y() > modified.waterY()
                    && outlet.y() > modified.bedY()
                    && outlet.y() <= modified.carveTop();
            // For other outlets, final density is sampled and a positive (solid) value throws; the
            // && skips sampling for planned holes.
            if (!declaresAnExceptionalHole
                    && random.sampleBlockValueUncached(
                    finalDensity, outlet.x(), outlet.y(), outlet.z()) > 0.0F) {
                /* Only an outlet inside a cell carved by the hydrology plan may sit in solid final density. */
                throw new IllegalStateException("A spring outlet must already be natural air: " + outlet);
            }
            BlockPos pos = blockPos(outlet);
            BlockState old = chunk.getBlockState(pos);
            // Only decoration without a block entity is removed, using flag 3 so neighbours are
            // updated and clients are notified.
            if (removableDecoration(old)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }

        for (PopulationHydrology.Position source : pending.sources()) {
            if (!owns(chunk, source)) {
                throw new IllegalArgumentException("A source belongs to another chunk: " + source);
            }
            BlockPos pos = blockPos(source);
            BlockState state = chunk.getBlockState(pos);
            if (!state.getFluidState().isSource()) {
                continue;
            }
            // A tick at the fluid's own delay starts it spreading; a source block that is neither
            // water nor lava, such as a waterlogged block, gets no tick.
            if (state.is(Blocks.WATER)) {
                level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
            } else if (state.is(Blocks.LAVA)) {
                level.scheduleTick(pos, Fluids.LAVA, Fluids.LAVA.getTickDelay(level));
            }
        }
    }

    private static boolean markedHere(LevelChunk chunk, PopulationHydrology.Position position) {
        if (!owns(chunk, position)) {
            return false;
        }
        // getSectionIndex selects the queue for the y section, and packOffsetCoordinates packs the
        // local offsets into the short form the queue stores.
        ShortList queue = chunk.getPostProcessing()[chunk.getSectionIndex(position.y())];
        return queue != null && queue.contains(ProtoChunk.packOffsetCoordinates(blockPos(position)));
    }

    private static boolean owns(LevelChunk chunk, PopulationHydrology.Position position) {
        // Shifting by 4 floors the coordinate, so x = -1 belongs to chunk -1.
        return (position.x() >> 4) == chunk.getPos().x() && (position.z() >> 4) == chunk.getPos().z();
    }

    private static BlockPos blockPos(PopulationHydrology.Position position) {
        return new BlockPos(position.x(), position.y(), position.z());
    }

    private static boolean removableDecoration(BlockState state) {
        // Blocks with a block entity are never removed, even when they match the list below.
        if (state.hasBlockEntity()) {
            return false;
        }
        return state.is(Blocks.GLOW_LICHEN)
                || state.is(Blocks.VINE)
                || state.is(Blocks.MOSS_CARPET)
                || state.getBlock() instanceof VegetationBlock
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS);
    }
}
