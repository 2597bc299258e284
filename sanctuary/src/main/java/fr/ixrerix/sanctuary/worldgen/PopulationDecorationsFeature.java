/*
 * Finds cave floors under a chunk and decorates them with moss and cave vines, paired dripstone
 * spikes, a sulfur geyser or an amethyst geode. `candidates` scans five fixed columns through the
 * generator's final density function for floor and roof pairs and classifies each pair by biome.
 * `place` recomputes the same candidates for the chunk holding its origin and hands each one to a
 * builder for its kind. Every builder first asks `PopulationHydrologyRuntime.protects` about the
 * site and requires `stable` terrain before it touches blocks. The geode builder snapshots a box
 * of blocks, runs a registered geode feature inside it, and restores the snapshot unless every
 * check passes.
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
 * Holds no instance fields, so one instance can serve every chunk; all working state lives in
 * locals and every random choice comes from seeds.
 */
public final class PopulationDecorationsFeature implements Feature
{
    /**
     * Decoration types a site can receive; GEODE candidates are sorted ahead of the other kinds.
     */
    public enum Kind
    {
        LUSH,
        DRIPSTONE,
        SULFUR,
        GEODE
    }

    public static final MapCodec<PopulationDecorationsFeature> CODEC =
        MapCodec.unit(PopulationDecorationsFeature::new);
    /**
     * Registry key of the feature that `geode` looks up and runs; `geode` only uses it when it is
     * a `GeodeFeature` with generation offsets -5 and 7.
     */
    private static final ResourceKey<Feature> GEODE = ResourceKey.create(
        Registries.FEATURE,
        SanctuaryMod.id("population_amethyst_geode")
    );
    /**
     * The four horizontal directions `geyser` walks to check the solid ring around its column.
     */
    private static final Direction[] SIDES = {
        Direction.NORTH,
        Direction.SOUTH,
        Direction.WEST,
        Direction.EAST
    };

    public MapCodec<PopulationDecorationsFeature> codec()
    {
        return CODEC;
    }

    /**
     * Depends only on the generator, `RandomState` and chunk coordinates, so `place` can recompute
     * it later with the same result. It returns an empty list when the hydrology runtime is
     * disabled or has no area for this chunk.
     */
    public static List<Candidate> candidates(NoiseBasedChunkGenerator generator, RandomState random,
                                             int chunkX, int chunkZ)
    {
        if (!PopulationHydrologyRuntime.enabled(generator)
            || !PopulationHydrologyRuntime.capacity(generator).areaExists(chunkX, chunkZ))
            return List.of();
        // Density above zero is treated as solid and zero or below as open, both here and in
        // `stable` and `spike`.
        DensityFunction density =
            generator.generatorSettings().value().noiseRouter().finalDensity();
        WoodlandGroveGeometry.Sampler sampler =
            (x, y, z) -> random.sampleBlockValueUncached(density, x, y, z);
        BiomeResolver resolver = generator.getBiomeSource().createUncachedResolver(random);
        // Four quadrant centres plus the chunk centre; only the {8, 8} column can produce geode
        // candidates.
        int[][] columns = {
            {4, 4}, {4, 12}, {12, 4}, {12, 12}, {8, 8}
        };
        List<Candidate> out = new ArrayList<>();
        for (int[] column : columns)
        {
            int x = chunkX * 16 + column[0];
            int z = chunkZ * 16 + column[1];
            int floors = 0;
            // Scans downward. A floor is a solid block with two solid blocks under it and two open
            // blocks over it.
            for (int y = 182; y >= 40; y--)
            {
                if (sampler.sample(x, y, z) <= 0.0F || sampler.sample(x, y + 1, z) > 0.0F
                    || sampler.sample(x, y + 2, z) > 0.0F || sampler.sample(x, y - 1, z) <= 0.0F
                    || sampler.sample(x, y - 2, z) <= 0.0F)
                    continue;
                // Climbs from three above the floor until density turns solid, capped at min(230,
                // y + 48). For a floor at 100 the cap is 148; if 101 to 109 are open and 110 is
                // solid, the roof is 110 and the height is 10.
                int roof = y + 3;
                while (roof <= Math.min(230, y + 48)
                    && sampler.sample(x, roof, z) <= 0.0F)
                    roof++;
                // Rejects the pair when no roof appears under the cap, when the gap is under 6
                // blocks, or when the roof is only one block thick.
                if (roof > Math.min(230, y + 48)
                    || roof - y < 6
                    || sampler.sample(x, roof + 1, z) <= 0.0F)
                    continue;
                BlockPos floor = new BlockPos(x, y, z), ceiling = new BlockPos(x, roof, z);
                // Biome lookups use quart coordinates, so the block above the floor is shifted
                // right by two.
                Holder<Biome> biome =
                    resolver.getNoiseBiome(x >> 2, (y + 1) >> 2, z >> 2);
                // The else-if chain gives each floor at most one of LUSH, DRIPSTONE or SULFUR, and
                // SULFUR only below y 176.
                if (biome.is(PopulationIslandBiomeSource.LUSH_CAVES))
                    out.add(new Candidate(Kind.LUSH, floor, ceiling));
                else if (biome.is(PopulationIslandBiomeSource.DRIPSTONE_CAVES))
                    out.add(new Candidate(Kind.DRIPSTONE, floor, ceiling));
                else if (biome.is(PopulationIslandBiomeSource.SULFUR_DEPTHS)
                    && y < 176)
                    out.add(new Candidate(Kind.SULFUR, floor, ceiling));
                // Geodes ignore biome. Only the centre column qualifies, and only when the chunk
                // seed is 0 mod 8; floorMod keeps the remainder non-negative for negative seeds.
                // Every floor found in that column then adds a geode candidate.
                if (column[0] == 8 && column[1] == 8
                    && Math.floorMod(chunkSeed(random.seed(), chunkX, chunkZ, 38145L), 8) == 0)
                    out.add(new Candidate(Kind.GEODE, floor, ceiling));
                // Counts every floor and roof pair found, whether or not a candidate was added, so
                // a column yields at most three cave bands.
                if (++floors >= 3)
                    break;
            }
        }
        // `List.sort` is stable, so geode sites move to the front and the rest keep their top-down
        // scan order.
        out.sort(Comparator.comparingInt(candidate -> candidate.kind() == Kind.GEODE ? 0 : 1));
        return List.copyOf(out);
    }

    /**
     * Ignores the supplied `RandomSource`; all choices are seeded from the world seed and
     * positions. Returns false without a generation binding, and otherwise true when any builder
     * changed a block.
     */
    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource ignored,
                         BlockPos origin)
    {
        PopulationGenerationContext.Binding binding =
            PopulationGenerationContext.of(generator, level.getLevel());
        if (binding == null)
            return false;
        NoiseBasedChunkGenerator noise = binding.generator();
        RandomState random = binding.random();
        DensityFunction density =
            noise.generatorSettings().value().noiseRouter().finalDensity();
        WoodlandGroveGeometry.Sampler sampler =
            (x, y, z) -> random.sampleBlockValueUncached(density, x, y, z);
        // The arithmetic shift is a floor division, so block x -1 maps to chunk -1, not 0.
        int cx = origin.getX() >> 4, cz = origin.getZ() >> 4;
        boolean changed = false;
        boolean geyserPlaced = false, geodePlaced = false;
        for (Candidate site : candidates(noise, random, cx, cz))
        {
            BlockPos floor = site.floor();
            // Candidates come from density alone, so each floor is rechecked against the real
            // level and must have air above it.
            if (!stable(level, sampler, floor) || !level.getBlockState(floor.above()).isAir())
                continue;
            // One seed per site, mixed from the world seed and the floor position, drives all
            // lush, dripstone and geode choices.
            long seed = WoodlandGroveGeometry.seed(random.seed(), floor.getX(),
                floor.getY(), floor.getZ(), 38146L);
            switch (site.kind())
            {
                case LUSH -> changed |= lush(level, noise, random, sampler, site, seed);
                case DRIPSTONE -> changed |= dripstone(level, noise, random, sampler, site, seed);
                // `geyserPlaced` only becomes true when `geyser` succeeds, so a rejected site
                // leaves later sulfur candidates in the same chunk free to try.
                case SULFUR ->
                {
                    // At most one geyser per chunk, and only in half of the chunks.
                    if (!geyserPlaced
                        && Math.floorMod(chunkSeed(random.seed(), cx, cz, 38147L), 2) == 0)
                        changed |= geyserPlaced =
                            geyser(level, noise, random, sampler, site);
                }
                case GEODE ->
                {
                    // As with geysers, a failed geode lets a lower geode candidate in the centre
                    // column try again.
                    if (!geodePlaced)
                        changed |= geodePlaced =
                            geode(level, noise, random, sampler, site, seed);
                }
            }
        }
        return changed;
    }

    /**
     * Lays a moss disc on the floor and hangs a cave vine from the roof. A protected site returns
     * false before any block changes.
     */
    private boolean lush(WorldGenLevel level, NoiseBasedChunkGenerator noise,
                         RandomState random, WoodlandGroveGeometry.Sampler sampler,
                         Candidate site, long seed)
    {
        BlockPos floor = site.floor(), roof = site.ceiling();
        int maximum = roof.getY() - floor.getY();
        if (PopulationHydrologyRuntime.protects(noise, random, floor, 3, maximum + 2, 3))
            return false;
        boolean changed = false;
        // The test dx² + dz² ≤ 5 keeps the 5×5 square minus its four corners, which is 21
        // positions.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
        {
            if (dx * dx + dz * dz > 5)
                continue;
            BlockPos pocket = floor.offset(dx, 0, dz);
            // A pocket needs three stable blocks stacked downward from the floor level and air
            // above; only the top one becomes moss.
            if (!stable(level, sampler, pocket) || !stable(level, sampler, pocket.below())
                || !stable(level, sampler, pocket.below(2))
                || !level.getBlockState(pocket.above()).isAir())
                continue;
            setBlock(level, pocket, Blocks.MOSS_BLOCK.defaultBlockState());
            long s = WoodlandGroveGeometry.seed(seed, pocket.getX(), pocket.getY(),
                pocket.getZ(), 38148L);
            // Picks from the per-pocket seed: 0 mod 5 gives azalea, otherwise 0 mod 3 gives moss
            // carpet, otherwise short grass. For example, s = 15 gives azalea, s = 9 gives carpet
            // and s = 7 gives grass.
            BlockState plant = Math.floorMod(s, 5) == 0 ? Blocks.AZALEA.defaultBlockState()
                : Math.floorMod(s, 3) == 0
                    ? Blocks.MOSS_CARPET.defaultBlockState()
                    : Blocks.SHORT_GRASS.defaultBlockState();
            // The plant is skipped if it cannot survive, but the moss already counts as a change.
            if (plant.canSurvive(level, pocket.above()))
                setBlock(level, pocket.above(), plant);
            changed = true;
        }

        // Length is 3 plus seed mod 6, so 3 to 8, capped at height minus 3. Candidate heights are
        // at least 6, so the length never drops below 3.
        int length = Math.min(maximum - 3, 3 + Math.floorMod(seed, 6));
        if (!stable(level, sampler, roof) || !stable(level, sampler, roof.above()))
            return changed;
        // Every cell the vine would fill must already be air before any segment is placed.
        boolean clear = true;
        for (int i = 1; i <= length; i++)
            clear &= level.getBlockState(roof.below(i)).isAir();
        if (!clear)
            return changed;
        // Segments are placed top-down. Placement stops at the first segment that cannot survive,
        // and the segments already placed above it stay.
        for (int i = 1; i <= length; i++)
        {
            BlockPos at = roof.below(i);
            // Upper segments use the plant body and the last one the head. The head always has
            // berries; body segments have them when (seed + i) is 0 mod 3.
            BlockState state = (i == length ? Blocks.CAVE_VINES : Blocks.CAVE_VINES_PLANT)
                .defaultBlockState().setValue(CaveVines.BERRIES,
                    i == length || Math.floorMod(seed + i, 3) == 0);
            if (i == length)
                state = state.setValue(GrowingPlantHeadBlock.AGE, 25);
            if (!state.canSurvive(level, at))
                return changed;
            setBlock(level, at, state);
            changed = true;
        }
        return changed;
    }

    /**
     * Grows a stalagmite up from the floor and a stalactite down from the roof, both of the same
     * length.
     */
    private boolean dripstone(WorldGenLevel level, NoiseBasedChunkGenerator noise,
                              RandomState random, WoodlandGroveGeometry.Sampler sampler,
                              Candidate site, long seed)
    {
        BlockPos floor = site.floor(), roof = site.ceiling();
        int maximum = roof.getY() - floor.getY();
        if (PopulationHydrologyRuntime.protects(noise, random, floor, 1, maximum + 2, 3))
            return false;
        // The length is 1 plus seed mod 4, capped at (height − 3) / 2. Both spikes together then
        // fill at most height − 3 cells, which leaves a gap of at least two blocks between the
        // tips. A height of 6 gives length 1; a height of 11 allows up to 4.
        int length = Math.min((maximum - 3) / 2, 1 + Math.floorMod(seed, 4));
        // The spikes are attempted independently, so one can succeed while the other is rejected.
        boolean changed = spike(level, sampler, floor, Direction.UP, length);
        changed |= spike(level, sampler, roof, Direction.DOWN, length);
        return changed;
    }

    /**
     * Changes nothing unless the anchor and the block behind it are stable and every cell along
     * the spike is both air and open in density. The anchor then becomes a dripstone block.
     */
    private boolean spike(WorldGenLevel level, WoodlandGroveGeometry.Sampler sampler,
                          BlockPos anchor, Direction direction, int length)
    {
        if (length < 1 || !stable(level, sampler, anchor)
            || !stable(level, sampler, anchor.relative(direction.getOpposite())))
            return false;
        for (int i = 1; i <= length; i++)
        {
            BlockPos at = anchor.relative(direction, i);
            if (!level.getBlockState(at).isAir()
                || sampler.sample(at.getX(), at.getY(), at.getZ()) > 0.0F)
                return false;
        }
        setBlock(level, anchor, Blocks.DRIPSTONE_BLOCK.defaultBlockState());
        for (int i = 1; i <= length; i++)
        {
            // Thickness runs from the anchor outward. A spike of length 1 is a lone tip; length 2
            // is frustum then tip, because the frustum test comes before the base test; length 4
            // is base, middle, frustum, tip.
            SpeleothemThickness thickness = i == length
                ? SpeleothemThickness.TIP
                : i == length - 1
                    ? SpeleothemThickness.FRUSTUM
                    : i == 1 ? SpeleothemThickness.BASE : SpeleothemThickness.MIDDLE;
            BlockState state = Blocks.POINTED_DRIPSTONE.defaultBlockState()
                .setValue(SpeleothemBlock.TIP_DIRECTION, direction)
                .setValue(SpeleothemBlock.THICKNESS, thickness);
            setBlock(level, anchor.relative(direction, i), state);
        }
        return true;
    }

    /**
     * Turns the floor into water, the block below into dormant potent sulfur and the block two
     * below into magma. It needs at least 8 blocks of headroom and a site that is not protected.
     */
    private boolean geyser(WorldGenLevel level, NoiseBasedChunkGenerator noise,
                           RandomState random, WoodlandGroveGeometry.Sampler sampler,
                           Candidate site)
    {
        BlockPos water = site.floor(), potent = water.below(), heat = water.below(2);
        if (site.ceiling().getY() - water.getY() < 8
            || PopulationHydrologyRuntime.protects(noise, random, water, 2, 8, 5))
            return false;
        // The floor and the four blocks beneath it must all be stable before any of them are
        // replaced.
        for (int heatBlock = 0; heatBlock <= 4; heatBlock++)
            if (!stable(level, sampler, water.below(heatBlock)))
                return false;
        // Each of the four sides must be stable at the floor level and the two levels below, so
        // the water, sulfur and magma are walled in.
        for (Direction side : SIDES) for (int blanket = 0; blanket <= 2; blanket++)
            if (!stable(level, sampler, water.below(blanket).relative(side)))
                return false;
        // The seven blocks above the water must all be air.
        for (int air = 1; air <= 7; air++)
            if (!level.getBlockState(water.above(air)).isAir())
                return false;
        setBlock(level, heat, Blocks.MAGMA_BLOCK.defaultBlockState());
        setBlock(level, water, Blocks.WATER.defaultBlockState());
        setBlock(level, potent, Blocks.POTENT_SULFUR.defaultBlockState()
            .setValue(PotentSulfurBlock.STATE, PotentSulfurState.DORMANT));
        // Queue the hand-placed water and sulfur for post-processing.
        level.getChunk(water).markPosForPostProcessing(water);
        level.getChunk(potent).markPosForPostProcessing(potent);
        return true;
    }

    /**
     * Places the registered geode with its origin one block west, nine down and one north of the
     * floor. It then carves a passage into it and keeps the result only if every changed block was
     * plain terrain.
     */
    private boolean geode(WorldGenLevel level, NoiseBasedChunkGenerator noise,
                          RandomState random, WoodlandGroveGeometry.Sampler sampler,
                          Candidate site, long seed)
    {
        BlockPos target = site.floor(), origin = target.offset(-1, -9, -1);
        // The lowest snapshot layer, origin − 6, must stay at or above y 24. The block two above
        // the floor must be air, and the area must not be protected.
        if (origin.getY() - 6 < 24
            || !level.getBlockState(target.above(2)).isAir()
            || PopulationHydrologyRuntime.protects(noise, random, origin.offset(1, -6, 1), 7, 17, 0))
            return false;
        // Records every block in a 15×15×18 box around the origin, 4,050 in all, in insertion
        // order. Any block entity or fluid in the box aborts before anything changes.
        Map<BlockPos, BlockState> before = new LinkedHashMap<>();
        for (int x = -6; x <= 8; x++) for (int z = -6; z <= 8; z++) for (int y = -6; y <= 11; y++)
        {
            BlockPos p = origin.offset(x, y, z);
            BlockState state = level.getBlockState(p);
            if (state.hasBlockEntity() || !state.getFluidState().isEmpty())
                return false;
            before.put(p, state);
        }
        // Both lookups throw if the registry or the key is missing. A registered feature of
        // another type or with other offsets returns false before any change.
        Feature feature = level.registryAccess().lookupOrThrow(Registries.FEATURE)
            .getOrThrow(GEODE).value();
        if (!(feature instanceof GeodeFeature geode)
            || geode.minGenOffset() != -5 || geode.maxGenOffset() != 7)
            return false;
        // `accepted` is set only just before the successful return. Any false return, or an
        // exception from the geode feature, runs the restore in `finally`.
        boolean accepted = false;
        try
        {
            // A `RandomSource` built from the site seed makes the geode's shape repeatable for the
            // same position.
            if (!geode.place(level, noise, RandomSource.create(seed), origin))
                return false;
            // Checked once after the geode and again after the entrance is carved, because carving
            // can change further blocks.
            if (!naturalGeodeChanges(level, sampler, before))
                return false;
            // The search starts in the block above the floor, the lower of the two air blocks the
            // site requires.
            List<BlockPos> entrance =
                geodeEntrance(level, sampler, target.above(), origin, before);
            if (entrance.isEmpty())
                return false;
            for (BlockPos p : entrance)
                if (!level.getBlockState(p).isAir())
                    setBlock(level, p, Blocks.AIR.defaultBlockState());
            if (!naturalGeodeChanges(level, sampler, before))
                return false;
            accepted = true;
            return true;
        }
        finally
        {
            // Restore every recorded block unless the geode was accepted.
            if (!accepted)
                before.forEach((p, state) ->
                {
                    // Only blocks that differ from the snapshot are written back.
                    if (!level.getBlockState(p).equals(state))
                        setBlock(level, p, state);
                });
        }
    }

    // Every block that changed must originally have been ordinary solid terrain.
    private static boolean naturalGeodeChanges(WorldGenLevel level,
                                               WoodlandGroveGeometry.Sampler sampler,
                                               Map<BlockPos, BlockState> before)
    {
        // Ignores unchanged positions. The first changed position whose recorded state fails
        // `carvableOriginal` rejects the whole geode.
        for (Map.Entry<BlockPos, BlockState> entry : before.entrySet())
        {
            BlockPos p = entry.getKey();
            BlockState original = entry.getValue(), current = level.getBlockState(p);
            if (original.equals(current))
                continue;
            if (carvableOriginal(level, sampler, p, original))
                continue;
            return false;
        }
        return true;
    }

    /**
     * Applies the same rule as `stable`, but to the recorded state rather than the current one. A
     * null state, as `entranceBlock` passes for positions outside the snapshot, is never carvable.
     */
    private static boolean carvableOriginal(WorldGenLevel level,
                                            WoodlandGroveGeometry.Sampler sampler,
                                            BlockPos p, BlockState original)
    {
        return original != null
            && original.isCollisionShapeFullBlock(level, p)
            && !original.hasBlockEntity()
            && original.getFluidState().isEmpty()
            && !original.is(BlockTags.LOGS)
            && !original.is(BlockTags.LEAVES)
            && !original.is(Blocks.BUDDING_AMETHYST)
            && !original.is(Blocks.MAGMA_BLOCK)
            && sampler.sample(p.getX(), p.getY(), p.getZ()) > 0.0F;
    }

    // Finds a two-block-tall passage down to a spot next to budding amethyst;
    // blocks that hold an amethyst bud are never opened.
    private static List<BlockPos> geodeEntrance(WorldGenLevel level,
                                                WoodlandGroveGeometry.Sampler sampler,
                                                BlockPos node, BlockPos origin,
                                                Map<BlockPos, BlockState> before)
    {
        // Runs a breadth-first search from `node` over the six directions, keeping step counts in
        // `distances` and back links in `previous` so the shortest path can be rebuilt.
        Map<BlockPos, BlockPos> previous = new HashMap<>();
        Map<BlockPos, Integer> distances = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(node);
        distances.put(node, 0);
        BlockPos exit = null;
        while (!queue.isEmpty())
        {
            BlockPos p = queue.removeFirst();
            int distance = distances.get(p);
            boolean wrapper = false;
            for (Direction d : Direction.values())
                wrapper |= level.getBlockState(p.relative(d)).is(Blocks.BUDDING_AMETHYST)
                    || level.getBlockState(p.above().relative(d)).is(Blocks.BUDDING_AMETHYST);
            // An exit must be at least three blocks below the start; for a start at y 61 that
            // means y 58 or lower. Both it and the block above must be air, and either must touch
            // budding amethyst.
            if (p.getY() <= node.getY() - 3 && level.getBlockState(p).isAir()
                && level.getBlockState(p.above()).isAir() && wrapper)
            {
                exit = p;
                break;
            }
            // Cells 16 steps out are still tested as exits but never expanded, so no path is
            // longer than 16 steps.
            if (distance >= 16)
                continue;
            for (Direction d : Direction.values())
            {
                BlockPos next = p.relative(d);
                // A step must stay within 6 blocks of the start horizontally and no higher than
                // the start. Its lower cell must stay no more than 5 below the origin, which keeps
                // the block above in the snapshot box, and both cells must be unvisited, recorded
                // and passable.
                if (Math.abs(next.getX() - node.getX()) > 6
                    || Math.abs(next.getZ() - node.getZ()) > 6
                    || next.getY() < origin.getY() - 5 || next.getY() > node.getY()
                    || distances.containsKey(next) || !before.containsKey(next)
                    || !before.containsKey(next.above())
                    || !entranceBlock(level, sampler, next, before)
                    || !entranceBlock(level, sampler, next.above(), before))
                    continue;
                distances.put(next, distance + 1);
                previous.put(next, p);
                queue.addLast(next);
            }
        }
        if (exit == null)
            return List.of();
        // Walks back links from the exit to the start, adding each cell and the block above it.
        // The set drops the duplicates that vertical steps create.
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        for (BlockPos p = exit; p != null; p = previous.get(p))
        {
            result.add(p);
            result.add(p.above());
        }
        return List.copyOf(result);
    }

    /**
     * Air is always passable. Any amethyst block is not, and neither is a block that a
     * neighbouring cluster or bud faces away from, since that bud sits on it. Everything else is
     * judged by its recorded state.
     */
    private static boolean entranceBlock(WorldGenLevel level,
                                         WoodlandGroveGeometry.Sampler sampler,
                                         BlockPos p, Map<BlockPos, BlockState> before)
    {
        BlockState state = level.getBlockState(p);
        if (state.isAir())
            return true;
        if (state.is(Blocks.BUDDING_AMETHYST) || state.is(Blocks.AMETHYST_CLUSTER)
            || state.is(Blocks.SMALL_AMETHYST_BUD) || state.is(Blocks.MEDIUM_AMETHYST_BUD)
            || state.is(Blocks.LARGE_AMETHYST_BUD))
            return false;
        for (Direction d : Direction.values())
        {
            BlockState face = level.getBlockState(p.relative(d));
            if (face.getBlock() instanceof AmethystClusterBlock
                && face.getValue(AmethystClusterBlock.FACING) == d)
                return false;
        }
        return carvableOriginal(level, sampler, p, before.get(p));
    }

    /**
     * Used on the live level. The block must be solid in density, a full collision block,
     * fluid-free and free of a block entity, and not a log, leaves, budding amethyst or magma.
     */
    private static boolean stable(WorldGenLevel level, WoodlandGroveGeometry.Sampler sampler,
                                  BlockPos p)
    {
        BlockState state = level.getBlockState(p);
        return sampler.sample(p.getX(), p.getY(), p.getZ()) > 0.0F
            && state.isCollisionShapeFullBlock(level, p)
            && state.getFluidState().isEmpty()
            && !state.hasBlockEntity()
            && !state.is(BlockTags.LOGS)
            && !state.is(BlockTags.LEAVES)
            && !state.is(Blocks.BUDDING_AMETHYST)
            && !state.is(Blocks.MAGMA_BLOCK);
    }

    /**
     * Samples the seed at the chunk's corner block at y 0, so every call for the same chunk and
     * salt gives the same value.
     */
    private static long chunkSeed(long seed, int x, int z, long salt)
    {
        return WoodlandGroveGeometry.seed(seed, x * 16, 0, z * 16, salt);
    }

    /**
     * A floor and roof pair in the same column, tagged with the decoration kind chosen for it.
     */
    public record Candidate(Kind kind, BlockPos floor, BlockPos ceiling)
    {
        /**
         * Stores immutable copies so a mutable position passed in cannot change the candidate
         * afterwards.
         */
        public Candidate
        {
            floor = floor.immutable();
            ceiling = ceiling.immutable();
        }
    }
}
