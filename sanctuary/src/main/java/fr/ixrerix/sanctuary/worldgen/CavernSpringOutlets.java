/*
 * Carries the ends of planned springs, spills and lava falls across a chunk's post-processing in
 * two calls. capturePending reads the chunk's post-processing lists and keeps only the plan
 * endpoints whose packed offsets are queued there. It returns an empty snapshot once no section
 * holds an offset, so it must run while the lists are still filled. finish takes that immutable
 * snapshot, checks each outlet against the cave model or the final density, and clears decoration
 * from it. It then schedules fluid ticks on sources that hold a water or lava source block. Both
 * calls do nothing unless the generator is a NoiseBasedChunkGenerator with cavern hydrology
 * enabled.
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

public final class CavernSpringOutlets {
    public record Pending(List<PopulationHydrology.Position> sources,
            List<PopulationHydrology.Position> outlets) {
        public static final Pending EMPTY = new Pending(List.of(), List.of());
        /**
         * List.copyOf gives unmodifiable lists, so later changes to the caller's lists never reach
         * the snapshot; a null list or null element throws NullPointerException here.
         */
        public Pending {
            sources = List.copyOf(sources);
            outlets = List.copyOf(outlets);
        }
        public boolean isEmpty() {
            return sources.isEmpty() && outlets.isEmpty();
        }
    }

    private CavernSpringOutlets() {
    }

    /** Collects the planned sources and outlets that this chunk has queued for post-processing. */
    public static Pending capturePending(ServerLevel level, LevelChunk chunk) {
        if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)
                || !CavernHydrologyRuntime.enabled(generator))
            return Pending.EMPTY;
        // Cheap scan first: if no section has queued offsets, the hydrology and lava plans are
        // never built for this chunk.
        boolean queued = false;
        for (ShortList section : chunk.getPostProcessing())
            if (section != null && !section.isEmpty()) {
                queued = true;
                break;
            }
        if (!queued) return Pending.EMPTY;
        PopulationHydrology.Plan plan = CavernHydrologyRuntime.plan(generator,
                level.getChunkSource().randomState());
        ArrayList<PopulationHydrology.Position> sources = new ArrayList<>();
        ArrayList<PopulationHydrology.Position> outlets = new ArrayList<>();
        // Source and outlet are tested on their own, so a chunk may record only one end of a
        // spring whose other end lies in another chunk or is not queued.
        for (PopulationHydrology.Spring spring : plan.springs()) {
            if (markedHere(chunk, spring.source()))
                sources.add(spring.source());
            if (markedHere(chunk, spring.outlet()))
                outlets.add(spring.outlet());
        }
        for (PopulationHydrology.Spill spill : plan.spills()) {
            if (markedHere(chunk, spill.source()))
                sources.add(spill.source());
            if (markedHere(chunk, spill.outlet()))
                outlets.add(spill.outlet());
        }
        // Lava fall endpoints are converted to hydrology positions so they share the same lists;
        // finish later tells lava from water only by the block found at the source.
        for (PopulationLavaFlows.Fall fall : CavernHydrologyRuntime.lavaPlan(generator,
                level.getChunkSource().randomState()).falls()) {
            PopulationHydrology.Position source = new PopulationHydrology.Position(
                    fall.source().x(), fall.source().y(), fall.source().z());
            PopulationHydrology.Position outlet = new PopulationHydrology.Position(
                    fall.outlet().x(), fall.outlet().y(), fall.outlet().z());
            if (markedHere(chunk, source))
                sources.add(source);
            if (markedHere(chunk, outlet))
                outlets.add(outlet);
        }
        return new Pending(sources, outlets);
    }

    /** Clears decoration from the outlets and schedules fluid ticks on the sources. */
    public static void finish(ServerLevel level, LevelChunk chunk, Pending pending) {
        if (pending.isEmpty()
                || !(level.getChunkSource().getGenerator() instanceof
                        NoiseBasedChunkGenerator generator)
                || !CavernHydrologyRuntime.enabled(generator))
            return;
        RandomState random = level.getChunkSource().randomState();
        DensityFunction finalDensity = generator.generatorSettings().value()
                .noiseRouter().finalDensity();
        // Every outlet must lie in this chunk's columns, otherwise finish fails with an exception
        // instead of editing a neighbouring chunk.
        for (PopulationHydrology.Position outlet : pending.outlets()) {
            if (!owns(chunk, outlet))
                throw new IllegalArgumentException(
                        "An outlet belongs to another chunk: " + outlet);
            PopulationHydrology.Cell modelled = CavernHydrologyRuntime.plan(generator, random)
                    .cellAt(outlet.x(), outlet.y(), outlet.z());
            // An outlet counts as carved when it lies above both the water level and the bed of
            // its modelled cell and no higher than carveTop; for waterY 60, bedY 55 and carveTop
            // 70, y 61 to 70 pass. Otherwise the final density there must be zero or below, or
            // finish throws.
            boolean carved = modelled != null
                    && outlet.y() > modelled.waterY() && outlet.y() > modelled.bedY()
                    && outlet.y() <= modelled.carveTop();
            if (!carved && random.sampleBlockValueUncached(finalDensity,
                    outlet.x(), outlet.y(), outlet.z()) > 0F)
                throw new IllegalStateException(
                        "A spring outlet must already be natural air: " + outlet);
            BlockPos p = blockPos(outlet);
            BlockState existing = chunk.getBlockState(p);
            // Only blocks accepted by removableDecoration are replaced by air with full updates;
            // stone or other blocks at the outlet are left as they are.
            if (removableDecoration(existing))
                level.setBlock(p, Blocks.AIR.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_ALL);
        }
        for (PopulationHydrology.Position source : pending.sources()) {
            if (!owns(chunk, source))
                throw new IllegalArgumentException(
                        "A source belongs to another chunk: " + source);
            BlockPos p = blockPos(source);
            BlockState state = chunk.getBlockState(p);
            // Only source fluid gets a tick, using that fluid's own delay for this level; flowing
            // fluid and any other block are skipped silently.
            if (state.getFluidState().isSource()) {
                if (state.is(Blocks.WATER))
                    level.scheduleTick(p, Fluids.WATER, Fluids.WATER.getTickDelay(level));
                else if (state.is(Blocks.LAVA))
                    level.scheduleTick(p, Fluids.LAVA, Fluids.LAVA.getTickDelay(level));
            }
        }
    }

    /**
     * True only when the position lies in this chunk and its section's list contains the packed
     * in-chunk offset of that block.
     */
    private static boolean markedHere(LevelChunk chunk, PopulationHydrology.Position position) {
        if (!owns(chunk, position)) return false;
        ShortList[] sections = chunk.getPostProcessing();
        ShortList section = sections[chunk.getSectionIndex(position.y())];
        return section != null && section.contains(ProtoChunk.packOffsetCoordinates(blockPos(position)));
    }

    private static boolean owns(LevelChunk chunk, PopulationHydrology.Position position) {
        // The arithmetic shift floors negatives: x -1 gives chunk -1, which covers x -16 to -1.
        return position.x() >> 4 == chunk.getPos().x()
                && position.z() >> 4 == chunk.getPos().z();
    }

    private static BlockPos blockPos(PopulationHydrology.Position position) {
        return new BlockPos(position.x(), position.y(), position.z());
    }

    /** Decoration that may be cleared from an outlet; blocks with block entities are kept. */
    private static boolean removableDecoration(BlockState state) {
        if (state.hasBlockEntity()) return false;
        return state.is(Blocks.GLOW_LICHEN) || state.is(Blocks.VINE)
                || state.is(Blocks.MOSS_CARPET)
                || state.getBlock() instanceof VegetationBlock
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS);
    }
}
