/*
 * Finishes valley springs after a chunk has generated, in two steps. capturePending reads the
 * chunk's post-processing marks and keeps each spring source and outlet of the hydrology plan that
 * lies in this chunk and is marked, so it needs to run while those marks are present. finish later
 * takes that Pending, turns listed decoration at outlets into air and schedules a water tick on
 * each source that is still a water source. Both steps do nothing for generators other than
 * noise-based ones or when the layered hydrology runtime is off, and finish throws if given a
 * position outside the chunk or an outlet whose density is solid.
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

/**
 * Finishes valley springs in a generated chunk.
 *
 * <p>Decoration found in a spring outlet is removed, and each water source
 * gets a scheduled fluid tick so it starts flowing.
 */
public final class LayeredSpringOutlets {
    /** Spring sources and outlets queued for post-processing in one chunk. */
    public record Pending(List<LayeredHydrology.Position> sources,
            List<LayeredHydrology.Position> outlets) {
        /**
         * Returned whenever there is nothing to finish, so finish can return early on it.
         */
        public static final Pending EMPTY = new Pending(List.of(), List.of());

        /**
         * Copies both lists into immutable ones, so later edits to the caller's lists cannot
         * change a Pending; a null element makes List.copyOf throw.
         */
        public Pending {
            sources = List.copyOf(sources);
            outlets = List.copyOf(outlets);
        }

        public boolean isEmpty() {
            return sources.isEmpty() && outlets.isEmpty();
        }
    }

    private LayeredSpringOutlets() {
    }

    public static Pending capturePending(ServerLevel level, LevelChunk chunk) {
        if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator noise)
                || !LayeredHydrologyRuntime.enabled(noise)) {
            return Pending.EMPTY;
        }

        // Skip the plan when this chunk has nothing queued for post-processing.
        boolean queued = false;
        // The array holds one list per section; a null or empty list means no marks there.
        for (ShortList section : chunk.getPostProcessing()) {
            if (section != null && !section.isEmpty()) {
                queued = true;
                break;
            }
        }
        if (!queued) {
            return Pending.EMPTY;
        }

        LayeredHydrology.Plan plan = LayeredHydrologyRuntime.plan(noise,
                level.getChunkSource().randomState());
        List<LayeredHydrology.Position> sources = new ArrayList<>();
        List<LayeredHydrology.Position> outlets = new ArrayList<>();
        // Every spring in the plan is checked, not only those near this chunk, since markedHere
        // first checks ownership.
        for (LayeredHydrology.Spring spring : plan.springs()) {
            // The source and outlet of one spring can lie in neighbouring
            // chunks. Each chunk captures only what it will apply.
            if (markedHere(chunk, spring.source())) {
                sources.add(spring.source());
            }
            if (markedHere(chunk, spring.outlet())) {
                outlets.add(spring.outlet());
            }
        }
        return new Pending(sources, outlets);
    }

    /**
     * Outlets are cleared before sources are ticked, so decoration is gone before water is
     * scheduled to flow.
     */
    public static void finish(ServerLevel level, LevelChunk chunk, Pending pending) {
        if (pending.isEmpty()
                || !(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator noise)
                || !LayeredHydrologyRuntime.enabled(noise)) {
            return;
        }

        RandomState random = level.getChunkSource().randomState();
        // The generator's final density uses the same sign rule as elsewhere: above zero means
        // solid.
        DensityFunction density = noise.generatorSettings().value()
                .noiseRouter().finalDensity();

        for (LayeredHydrology.Position outlet : pending.outlets()) {
            if (!owns(chunk, outlet)) {
                throw new IllegalArgumentException(
                        "An outlet belongs to another chunk: " + outlet);
            }
            // An uncached sample above zero means the terrain itself would be solid at the outlet,
            // which finish treats as an error.
            if (random.sampleBlockValueUncached(density,
                    outlet.x(), outlet.y(), outlet.z()) > 0.0F) {
                throw new IllegalStateException(
                        "A spring outlet must already be natural air: " + outlet);
            }

            BlockPos pos = blockPos(outlet);
            BlockState current = chunk.getBlockState(pos);
            if (removableDecoration(current)) {
                // UPDATE_ALL sends the change to neighbours and clients.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }

        for (LayeredHydrology.Position source : pending.sources()) {
            if (!owns(chunk, source)) {
                throw new IllegalArgumentException(
                        "A source belongs to another chunk: " + source);
            }
            BlockPos pos = blockPos(source);
            BlockState current = chunk.getBlockState(pos);
            // Only blocks that are still water sources get a tick; flowing water or anything
            // placed over the source is skipped.
            if (current.is(Blocks.WATER) && current.getFluidState().isSource()) {
                level.scheduleTick(pos, Fluids.WATER,
                        Fluids.WATER.getTickDelay(level));
            }
        }
    }

    /**
     * Checks ownership first, then finds the section holding y and looks for the position's packed
     * offset in that section's list.
     */
    private static boolean markedHere(LevelChunk chunk,
            LayeredHydrology.Position position) {
        if (!owns(chunk, position)) {
            return false;
        }
        ShortList[] sections =
                chunk.getPostProcessing();
        // Converts a world y into the array index relative to the chunk's minimum height.
        int index = chunk.getSectionIndex(position.y());
        ShortList section = sections[index];
        // packOffsetCoordinates packs the block's local x, y and z within its section into a
        // short, the form the marks are stored in.
        return section != null && section.contains(
                ProtoChunk
                        .packOffsetCoordinates(blockPos(position)));
    }

    private static boolean owns(LevelChunk chunk, LayeredHydrology.Position position) {
        // Arithmetic shift floors, so negative block coordinates map to the right chunk.
        return (position.x() >> 4) == chunk.getPos().x()
                && (position.z() >> 4) == chunk.getPos().z();
    }

    private static BlockPos blockPos(LayeredHydrology.Position position) {
        return new BlockPos(position.x(), position.y(), position.z());
    }

    /**
     * Blocks with a block entity are never removed; otherwise only lichen, vines, moss carpet,
     * vegetation blocks, leaves and logs qualify.
     */
    private static boolean removableDecoration(BlockState state) {
        if (state.hasBlockEntity()) {
            return false;
        }
        return state.is(Blocks.GLOW_LICHEN) || state.is(Blocks.VINE)
                || state.is(Blocks.MOSS_CARPET)
                || state.getBlock() instanceof VegetationBlock
                || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS);
    }
}
