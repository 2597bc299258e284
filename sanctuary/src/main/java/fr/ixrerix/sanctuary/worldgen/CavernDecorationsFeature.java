/*
 * Finds open cave floors and dresses them with vanilla blocks chosen by the cave biome, only in
 * noise-based worlds where CavernHydrologyRuntime is enabled and within 17 chunks of the origin.
 * candidates() works from the generator alone: it samples final density, where a positive value
 * counts as solid, and reads noise biomes, so it needs no loaded chunk. place() recomputes that
 * list for its chunk, rechecks each floor against the real level, and hands it to the lush,
 * dripstone, geyser or geode builder. Every random choice comes from seeds mixed from the world
 * seed, a position and a salt, so reruns give the same result. The geode builder snapshots its
 * region first and restores it if any check fails.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.MapCodec;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.PotentSulfurBlock;
import net.minecraft.world.level.block.SpeleothemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.PotentSulfurState;
import net.minecraft.world.level.block.state.properties.SpeleothemThickness;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.GeodeFeature;

/**
 * Decorates cavern floors and ceilings with vanilla materials according to the cave biome found
 * at each sampled floor: lush patches, dripstone spikes, sulfur geysers and amethyst geodes.
 */
public final class CavernDecorationsFeature implements Feature {
    /**
     * Unit codec: the feature has no configuration, so every decode yields a fresh instance.
     */
    public static final MapCodec<CavernDecorationsFeature> CODEC =
            MapCodec.unit(CavernDecorationsFeature::new);
    /**
     * Looked up in the level's feature registry only when a geode is built.
     */
    private static final ResourceKey<Feature> GEODE =
            ResourceKey.create(Registries.FEATURE, SanctuaryMod.id("cavern_amethyst_geode"));
    /**
     * The four horizontal neighbours; the geyser requires each of them to be solid so its water
     * pool stays walled in.
     */
    private static final Direction[] SIDES =
            { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };

    /**
     * GEODE candidates come from the chunk-seed roll, not from the biome, and can share a floor
     * with a biome candidate.
     */
    public enum Kind { LUSH, DRIPSTONE, SULFUR, GEODE }
    public record Candidate(Kind kind, BlockPos floor, BlockPos ceiling) {
        /**
         * Stores immutable copies, so a mutable position passed in cannot shift the record
         * afterwards.
         */
        public Candidate {
            floor = floor.immutable();
            ceiling = ceiling.immutable();
        }
    }

    public MapCodec<CavernDecorationsFeature> codec() {
        return CODEC;
    }

    /**
     * Scan five columns of the chunk for up to three open cave floors each and classify them by
     * cave biome. Geode candidates are sorted ahead of all others.
     */
    public static List<Candidate> candidates(NoiseBasedChunkGenerator generator, RandomState random,
                                             int chunkX, int chunkZ) {
        // Chunk limit ±17 means block coordinates -272 to 287 on each axis; outside it, or when
        // disabled, there is nothing to decorate.
        if (!CavernHydrologyRuntime.enabled(generator)
                || Math.abs(chunkX) > 17
                || Math.abs(chunkZ) > 17) {
            return List.of();
        }
        DensityFunction density = generator.generatorSettings().value().noiseRouter().finalDensity();
        // Uncached sampling reads the noise router directly, so it does not matter whether the
        // chunk exists yet.
        WoodlandGroveGeometry.Sampler sampler = (x, y, z) -> random.sampleBlockValueUncached(density, x, y, z);
        BiomeResolver biomes = generator.getBiomeSource().createUncachedResolver(random);
        List<Candidate> found = new ArrayList<>();
        // Five sample columns per chunk: the centre of each 8×8 quarter plus the chunk centre,
        // which alone can yield geodes.
        for (int[] local : new int[][] {{4, 4}, {4, 12}, {12, 4}, {12, 12}, {8, 8}}) {
            int x = chunkX * 16 + local[0], z = chunkZ * 16 + local[1];
            int made = 0;
            // Scans downwards, so the highest qualifying floors in a column are found first.
            for (int floor = 182; floor >= 40; floor--) {
                // A floor is a solid block with two solid blocks beneath it and two open blocks
                // above it.
                if (sampler.sample(x, floor, z) <= 0.0F || sampler.sample(x, floor + 1, z) > 0.0F
                        || sampler.sample(x, floor + 2, z) > 0.0F
                        || sampler.sample(x, floor - 1, z) <= 0.0F
                        || sampler.sample(x, floor - 2, z) <= 0.0F) continue;
                // Starts at floor + 3 because floor + 1 and floor + 2 are already known to be
                // open.
                int ceiling = floor + 3;
                // Climbs through open space to the first solid block, stopping at y 230 or 48
                // blocks above the floor, whichever is lower.
                while (ceiling <= Math.min(230, floor + 48)
                        && sampler.sample(x, ceiling, z) <= 0.0F) ceiling++;
                // Rejected if no roof was found within the cap, if the gap is under 6 (floor 100
                // with roof 105 fails), or if the roof is a single block thick.
                if (ceiling > Math.min(230, floor + 48)
                        || ceiling - floor < 6 || sampler.sample(x, ceiling + 1, z) <= 0.0F) continue;
                BlockPos cavityFloor = new BlockPos(x, floor, z);
                BlockPos cavityCeiling = new BlockPos(x, ceiling, z);
                // Noise biomes use quarter resolution, so block coordinates shift right by 2; the
                // sample is taken at the first open block above the floor.
                Holder<Biome> biome = biomes.getNoiseBiome(x >> 2, (floor + 1) >> 2, z >> 2);
                if (biome.is(CavernIslandBiomeSource.LUSH_CAVES)) found.add(new Candidate(Kind.LUSH, cavityFloor, cavityCeiling));
                else if (biome.is(CavernIslandBiomeSource.DRIPSTONE_CAVES)) found.add(new Candidate(Kind.DRIPSTONE, cavityFloor, cavityCeiling));
                else if (biome.is(CavernIslandBiomeSource.SULFUR_DEPTHS) && floor < 176) {
                    found.add(new Candidate(Kind.SULFUR, cavityFloor, cavityCeiling));
                }
                // Only the centre column, and only in chunks whose salted chunk seed is a multiple
                // of 8, adds geodes; every qualifying floor there gets one.
                if (local[0] == 8 && local[1] == 8
                        && Math.floorMod(chunkSeed(random.seed(), chunkX, chunkZ, 0x9501L), 8) == 0) {
                    found.add(new Candidate(Kind.GEODE, cavityFloor, cavityCeiling));
                }
                // Counts every qualifying floor, even one that matched no biome, so a column stops
                // after three floors whatever their biome.
                if (++made >= 3) break; // at most three floors per column
            }
        }
        // List.sort is stable, so geodes come first and everything else keeps its column and
        // top-down order; the geode therefore runs before other decorations change the area.
        found.sort(Comparator.comparingInt(candidate -> candidate.kind() == Kind.GEODE ? 0 : 1));
        // Returns an immutable copy.
        return List.copyOf(found);
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator referenceGenerator, RandomSource ignored,
                         BlockPos origin) {
        // Other generator types have no density router to sample, so nothing is placed.
        if (!(referenceGenerator instanceof NoiseBasedChunkGenerator generator)
                || !CavernHydrologyRuntime.enabled(generator)) return false;
        // The level's RandomState is the one candidates() must sample to rebuild the same list.
        RandomState random = level.getLevel().getChunkSource().randomState();
        DensityFunction density = generator.generatorSettings().value().noiseRouter().finalDensity();
        WoodlandGroveGeometry.Sampler sampler = (x, y, z) -> random.sampleBlockValueUncached(density, x, y, z);
        // The chunk holding origin, using floor division by 16.
        int chunkX = origin.getX() >> 4, chunkZ = origin.getZ() >> 4;
        boolean changed = false;
        boolean geyser = false, geode = false;
        for (Candidate candidate : candidates(generator, random, chunkX, chunkZ)) {
            BlockPos floor = candidate.floor();
            // candidates() saw only density; here the real block must pass stable() and the block
            // above must be air, which also skips floors that an earlier candidate in this chunk
            // has built on.
            if (!stable(level, sampler, floor) || !level.getBlockState(floor.above()).isAir()) continue;
            // Per-floor seed, shared by lush, dripstone and geode for their random choices.
            long seed = WoodlandGroveGeometry.seed(random.seed(), floor.getX(), floor.getY(), floor.getZ(), 0x9502L);
            switch (candidate.kind()) {
                case LUSH -> changed |= lush(level, generator, random, sampler, candidate, seed);
                case DRIPSTONE -> changed |= dripstone(level, generator, random, sampler, candidate, seed);
                case SULFUR -> {
                    // Geysers appear only in chunks whose chunk seed with salt 0x9503 is even. The
                    // flag is set only on success, so later sulfur floors are tried until one
                    // geyser is built.
                    if (!geyser && Math.floorMod(chunkSeed(random.seed(), chunkX, chunkZ, 0x9503L), 2) == 0) {
                        changed |= geyser = geyser(level, generator, random, sampler, candidate);
                    }
                }
                case GEODE -> {
                    // As with geysers, later geode candidates are tried only while no geode has
                    // succeeded.
                    if (!geode) changed |= geode = geode(level, generator, random, sampler, candidate, seed);
                }
            }
        }
        return changed;
    }

    private boolean lush(WorldGenLevel level, NoiseBasedChunkGenerator generator, RandomState random,
                         WoodlandGroveGeometry.Sampler sampler, Candidate candidate, long seed) {
        BlockPos floor = candidate.floor();
        BlockPos ceiling = candidate.ceiling();
        int clearance = ceiling.getY() - floor.getY();
        // Backs off entirely when CavernHydrologyRuntime.protects reports the area around the
        // floor, with clearance + 2 as one of its extents, so nothing is placed.
        if (CavernHydrologyRuntime.protects(generator, random, floor, 3, clearance + 2, 3)) return false;
        boolean changed = false;
        // Rounded moss patch around the floor, only where there is solid ground and free space above.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // dx² + dz² ≤ 5 keeps the 5×5 square minus its four corners: (2,1) gives 5 and stays,
            // (2,2) gives 8 and is cut, leaving 21 cells.
            if (dx * dx + dz * dz > 5) continue;
            BlockPos ground = floor.offset(dx, 0, dz);
            // Each patch cell needs three stable blocks stacked downwards and air above it for the
            // cover plant.
            if (!stable(level, sampler, ground) || !stable(level, sampler, ground.below())
                    || !stable(level, sampler, ground.below(2))
                    || !level.getBlockState(ground.above()).isAir()) continue;
            setBlock(level, ground, Blocks.MOSS_BLOCK.defaultBlockState());
            long local = WoodlandGroveGeometry.seed(seed, ground.getX(), ground.getY(), ground.getZ(), 0x9504L);
            // Modulo 5 is tested first: local 15 gives azalea, 9 gives moss carpet, 7 gives short
            // grass.
            BlockState cover = Math.floorMod(local, 5) == 0 ? Blocks.AZALEA.defaultBlockState()
                    : Math.floorMod(local, 3) == 0 ? Blocks.MOSS_CARPET.defaultBlockState()
                    : Blocks.SHORT_GRASS.defaultBlockState();
            // Moss is placed and counted as a change even when the cover plant cannot survive and
            // is left out.
            if (cover.canSurvive(level, ground.above())) setBlock(level, ground.above(), cover);
            changed = true;
        }
        // Vine length is 3 to 8 from the seed, capped at clearance − 3 so the tip never hangs
        // below floor + 3. Clearance 7 with seed mod 6 = 5 gives min(4, 8) = 4.
        int drop = Math.min(clearance - 3, 3 + Math.floorMod(seed, 6));
        // Vines need a stable roof two blocks thick; without one, only the moss result is
        // returned.
        if (!stable(level, sampler, ceiling) || !stable(level, sampler, ceiling.above())) return changed;
        // The whole hanging column must be air first, so vines are never partly spliced into
        // existing blocks.
        boolean clear = true;
        for (int depth = 1; depth <= drop; depth++) {
            clear &= level.getBlockState(ceiling.below(depth)).isAir();
        }
        if (!clear) return changed;
        for (int depth = 1; depth <= drop; depth++) {
            BlockPos head = ceiling.below(depth);
            // Only the lowest block is the growing head; the blocks above it are plant body.
            BlockState body = depth == drop ? Blocks.CAVE_VINES.defaultBlockState()
                    : Blocks.CAVE_VINES_PLANT.defaultBlockState();
            // The tip always bears berries; body segments bear them where (seed + depth) mod 3 is
            // 0.
            BlockState vine = body.setValue(CaveVines.BERRIES, depth == drop || Math.floorMod(seed + depth, 3) == 0);
            // Age 25 is set on the head only.
            if (depth == drop) vine = vine.setValue(GrowingPlantHeadBlock.AGE, 25);
            // Stops at the first segment that cannot survive, keeping the segments above it that
            // are already placed.
            if (!vine.canSurvive(level, head)) return changed;
            setBlock(level, head, vine);
            changed = true;
        }
        return changed;
    }

    private boolean dripstone(WorldGenLevel level, NoiseBasedChunkGenerator generator, RandomState random,
                              WoodlandGroveGeometry.Sampler sampler, Candidate candidate, long seed) {
        BlockPos floor = candidate.floor();
        BlockPos ceiling = candidate.ceiling();
        int clearance = ceiling.getY() - floor.getY();
        // Same protection check as lush, with different extents.
        if (CavernHydrologyRuntime.protects(generator, random, floor, 1, clearance + 2, 3)) return false;
        // Two spikes of this length leave at least two open blocks between their tips. Clearance 6
        // gives length 1; clearance 11 with seed mod 4 = 3 gives min(4, 4) = 4.
        int growth = Math.min((clearance - 3) / 2, 1 + Math.floorMod(seed, 4));
        // The floor and roof spikes are independent; one can succeed while the other is refused.
        boolean changed = spike(level, sampler, floor, Direction.UP, growth);
        changed |= spike(level, sampler, ceiling, Direction.DOWN, growth);
        return changed;
    }

    private boolean spike(WorldGenLevel level, WoodlandGroveGeometry.Sampler sampler,
                          BlockPos support, Direction growthDirection, int length) {
        // The support and the block behind it must both be stable.
        if (length < 1 || !stable(level, sampler, support)
                || !stable(level, sampler, support.relative(growthDirection.getOpposite()))) return false;
        // Every cell the spike will fill must be air both in the level and in density before
        // anything is placed, so a spike is placed whole or not at all.
        for (int depth = 1; depth <= length; depth++) {
            BlockPos growth = support.relative(growthDirection, depth);
            if (!level.getBlockState(growth).isAir()
                    || sampler.sample(growth.getX(), growth.getY(), growth.getZ()) > 0.0F) return false;
        }
        // The support becomes a dripstone block that the pointed dripstone grows from.
        setBlock(level, support, Blocks.DRIPSTONE_BLOCK.defaultBlockState());
        for (int depth = 1; depth <= length; depth++) {
            // TIP is tested before FRUSTUM, and FRUSTUM before BASE. Length 4 gives BASE, MIDDLE,
            // FRUSTUM, TIP; length 2 gives FRUSTUM, TIP; length 1 gives only TIP.
            SpeleothemThickness thickness = depth == length ? SpeleothemThickness.TIP
                    : depth == length - 1 ? SpeleothemThickness.FRUSTUM
                    : depth == 1 ? SpeleothemThickness.BASE : SpeleothemThickness.MIDDLE;
            BlockState stone = Blocks.POINTED_DRIPSTONE.defaultBlockState()
                    .setValue(SpeleothemBlock.TIP_DIRECTION, growthDirection)
                    .setValue(SpeleothemBlock.THICKNESS, thickness);
            setBlock(level, support.relative(growthDirection, depth), stone);
        }
        return true;
    }

    private boolean geyser(WorldGenLevel level, NoiseBasedChunkGenerator generator, RandomState random,
                           WoodlandGroveGeometry.Sampler sampler, Candidate candidate) {
        // The floor block itself becomes the water pool, with sulfur below it and magma below
        // that.
        BlockPos pool = candidate.floor();
        BlockPos sulfurBase = pool.below();
        BlockPos heat = pool.below(2);
        // Needs at least 8 blocks of clearance and an unprotected area.
        if (candidate.ceiling().getY() - pool.getY() < 8
                || CavernHydrologyRuntime.protects(generator, random, pool, 2, 8, 5)) return false;
        // The floor and the four blocks below it must all be stable.
        for (int depth = 0; depth <= 4; depth++) {
            if (!stable(level, sampler, pool.below(depth))) return false;
        }
        // Pool, sulfur and magma must each be walled by stable blocks on all four horizontal
        // sides.
        for (Direction side : SIDES) for (int depth = 0; depth <= 2; depth++) {
            if (!stable(level, sampler, pool.below(depth).relative(side))) return false;
        }
        // Seven blocks of air above the pool.
        for (int y = 1; y <= 7; y++) if (!level.getBlockState(pool.above(y)).isAir()) return false;
        setBlock(level, heat, Blocks.MAGMA_BLOCK.defaultBlockState());
        setBlock(level, pool, Blocks.WATER.defaultBlockState());
        setBlock(level, sulfurBase, Blocks.POTENT_SULFUR.defaultBlockState()
                .setValue(PotentSulfurBlock.STATE, PotentSulfurState.DORMANT));
        // Let the water and the sulfur update once the chunk is post-processed.
        level.getChunk(pool).markPosForPostProcessing(pool);
        // Marks the sulfur position as well, so both placed blocks get their update.
        level.getChunk(sulfurBase).markPosForPostProcessing(sulfurBase);
        return true;
    }

    private boolean geode(WorldGenLevel level, NoiseBasedChunkGenerator generator, RandomState random,
                          WoodlandGroveGeometry.Sampler sampler, Candidate candidate, long seed) {
        // The geode is placed one block west and north of the floor and nine blocks below it.
        BlockPos origin = candidate.floor().offset(-1, -9, -1);
        // Requires the snapshot's lowest layer (origin y − 6) to stay at or above y 24, and the
        // second block above the floor to be air.
        if (origin.getY() - 6 < 24
                || level.getBlockState(candidate.floor().above(2)).isAir() == false) return false;
        // Resolves to the block 15 below the floor, directly under it.
        BlockPos weightedCenter = origin.offset(1, -6, 1);
        if (CavernHydrologyRuntime.protects(generator, random, weightedCenter, 7, 17, 0)) return false;
        Map<BlockPos, BlockState> before = new LinkedHashMap<>();
        // Snapshot box of 15 × 15 × 18 = 4050 positions around origin. Any block entity or fluid
        // aborts before anything is placed, and the LinkedHashMap keeps scan order for validation
        // and restore.
        for (int x = -6; x <= 8; x++) for (int z = -6; z <= 8; z++) for (int y = -6; y <= 11; y++) {
            BlockPos checked = origin.offset(x, y, z);
            BlockState state = level.getBlockState(checked);
            // Refuse regions containing block entities or fluids instead of cutting through them.
            if (state.hasBlockEntity() || !state.getFluidState().isEmpty()) return false;
            before.put(checked, state);
        }
        // Throws if the feature is not registered.
        Feature geode = level.registryAccess().lookupOrThrow(Registries.FEATURE).getOrThrow(GEODE).value();
        // Any other feature type or other generation offsets return false before anything is
        // placed.
        if (!(geode instanceof GeodeFeature natural) || natural.minGenOffset() != -5
                || natural.maxGenOffset() != 7) return false;
        boolean accepted = false;
        try {
            // Seeding from the per-floor seed makes the geode's shape repeatable. Every snapshot
            // block it changed must originally have been carvable solid.
            if (!natural.place(level, generator, RandomSource.create(seed), origin)
                    || !naturalGeodeChanges(level, sampler, before)) return false;
            // The path starts at the air block just above the floor.
            List<BlockPos> entrance = geodeEntrance(level, sampler, candidate.floor().above(), origin, before);
            if (entrance.isEmpty()) return false;
            // Air cells of the path are left alone; only solid ones are cleared.
            for (BlockPos carved : entrance) if (!level.getBlockState(carved).isAir()) {
                setBlock(level, carved, Blocks.AIR.defaultBlockState());
            }
            // Check again after carving; on failure the finally block restores the whole region.
            if (!naturalGeodeChanges(level, sampler, before)) return false;
            accepted = true;
            return true;
        } finally {
            // Runs on every false return and on exceptions, putting back each snapshot position
            // whose state now differs.
            if (!accepted) before.forEach((position, state) -> {
                if (!level.getBlockState(position).equals(state)) setBlock(level, position, state);
            });
        }
    }

    private static boolean naturalGeodeChanges(WorldGenLevel level, WoodlandGroveGeometry.Sampler sampler,
                                               Map<BlockPos, BlockState> before) {
        // Unchanged positions pass; any changed one must have started as carvable. Only positions
        // in the snapshot are judged.
        for (var change : before.entrySet()) {
            BlockPos position = change.getKey();
            BlockState original = change.getValue();
            BlockState current = level.getBlockState(position);
            if (original.equals(current)) continue;
            if (!carvableOriginal(level, sampler, position, original)) return false;
        }
        return true;
    }

    private static boolean carvableOriginal(WorldGenLevel level, WoodlandGroveGeometry.Sampler sampler,
                                            BlockPos position, BlockState original) {
        // The same tests as stable(), applied to a remembered state; null, meaning a position
        // outside the snapshot, is never carvable.
        return original != null && original.isCollisionShapeFullBlock(level, position)
                && !original.hasBlockEntity() && original.getFluidState().isEmpty()
                && !original.is(BlockTags.LOGS) && !original.is(BlockTags.LEAVES)
                && !original.is(Blocks.BUDDING_AMETHYST) && !original.is(Blocks.MAGMA_BLOCK)
                && sampler.sample(position.getX(), position.getY(), position.getZ()) > 0.0F;
    }

    /** Breadth-first search for a two-high passage from the landing down to air beside budding amethyst. */
    private static List<BlockPos> geodeEntrance(WorldGenLevel level, WoodlandGroveGeometry.Sampler sampler,
                                                BlockPos landing, BlockPos origin,
                                                Map<BlockPos, BlockState> before) {
        // previous links each reached cell back to the cell it came from, and distances marks
        // cells as visited, so each cell is queued once.
        HashMap<BlockPos, BlockPos> previous = new HashMap<>();
        HashMap<BlockPos, Integer> distances = new HashMap<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        pending.add(landing);
        distances.put(landing, 0);
        BlockPos finish = null;
        while (!pending.isEmpty()) {
            BlockPos at = pending.removeFirst();
            int distance = distances.get(at);
            boolean usefulCrystalSide = false;
            // Checks all six directions, including up and down, around both the cell and the cell
            // above it.
            for (Direction side : Direction.values()) {
                usefulCrystalSide |= level.getBlockState(at.relative(side)).is(Blocks.BUDDING_AMETHYST)
                        || level.getBlockState(at.above().relative(side)).is(Blocks.BUDDING_AMETHYST);
            }
            // A goal is a two-high air gap at least three blocks below the landing, next to
            // budding amethyst.
            if (at.getY() <= landing.getY() - 3 && level.getBlockState(at).isAir()
                    && level.getBlockState(at.above()).isAir() && usefulCrystalSide) {
                finish = at;
                break;
            }
            // Cells at distance 16 can still be a goal but are not expanded, which caps the path
            // at 16 steps.
            if (distance >= 16) continue;
            for (Direction side : Direction.values()) {
                BlockPos next = at.relative(side);
                // Neighbours must stay within 6 blocks of the landing horizontally, at or above
                // origin y − 5 and no higher than the landing. Both the cell and the one above it
                // must be in the snapshot and passable.
                if (Math.abs(next.getX() - landing.getX()) > 6 || Math.abs(next.getZ() - landing.getZ()) > 6
                        || next.getY() < origin.getY() - 5 || next.getY() > landing.getY()
                        || distances.containsKey(next) || !before.containsKey(next) || !before.containsKey(next.above())
                        || !entranceBlock(level, sampler, next, before) || !entranceBlock(level, sampler, next.above(), before)) continue;
                distances.put(next, distance + 1);
                previous.put(next, at);
                pending.addLast(next);
            }
        }
        if (finish == null) return List.of();
        LinkedHashSet<BlockPos> passage = new LinkedHashSet<>();
        // Walks from the goal back to the landing, which has no previous entry. Each step adds the
        // cell and the one above it; the set removes the overlaps between steps.
        for (BlockPos at = finish; at != null; at = previous.get(at)) {
            passage.add(at);
            passage.add(at.above());
        }
        return List.copyOf(passage);
    }

    private static boolean entranceBlock(WorldGenLevel level, WoodlandGroveGeometry.Sampler sampler,
                                         BlockPos position, Map<BlockPos, BlockState> before) {
        BlockState current = level.getBlockState(position);
        // Air is always passable.
        if (current.isAir()) return true;
        if (current.is(Blocks.BUDDING_AMETHYST) || current.is(Blocks.AMETHYST_CLUSTER)
                || current.is(Blocks.SMALL_AMETHYST_BUD) || current.is(Blocks.MEDIUM_AMETHYST_BUD)
                || current.is(Blocks.LARGE_AMETHYST_BUD)) return false;
        // Do not open into a vanilla cluster's mount face.
        for (Direction side : Direction.values()) {
            BlockState cluster = level.getBlockState(position.relative(side));
            if (cluster.getBlock() instanceof AmethystClusterBlock
                    && cluster.getValue(AmethystClusterBlock.FACING) == side) return false;
        }
        // Solid blocks are passable only if their snapshot state was carvable and density still
        // counts them as solid.
        return carvableOriginal(level, sampler, position, before.get(position));
    }

    /**
     * Solid means positive density, a full collision box, no fluid and no block entity. Logs,
     * leaves, budding amethyst and magma never count, so a geyser's magma is not later built upon.
     */
    private static boolean stable(WorldGenLevel level, WoodlandGroveGeometry.Sampler sampler, BlockPos position) {
        BlockState state = level.getBlockState(position);
        return sampler.sample(position.getX(), position.getY(), position.getZ()) > 0.0F
                && state.isCollisionShapeFullBlock(level, position) && state.getFluidState().isEmpty()
                && !state.hasBlockEntity() && !state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES)
                && !state.is(Blocks.BUDDING_AMETHYST) && !state.is(Blocks.MAGMA_BLOCK);
    }

    /**
     * Uses the chunk's minimum corner at y 0; the salts 0x9501 and 0x9503 keep the geode and
     * geyser rolls apart.
     */
    private static long chunkSeed(long worldSeed, int chunkX, int chunkZ, long salt) {
        return WoodlandGroveGeometry.seed(worldSeed, chunkX * 16, 0, chunkZ * 16, salt);
    }
}
