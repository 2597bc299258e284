/*
 * Decorates one chunk of the SWAMP27 biome, only under a SanctuaryChunkGenerator of root
 * generation 24 with a population binding. Each column is scanned downward from y 187 to 72 for
 * air above natural ground or still water, with a natural roof overhead and no adjacent lava:
 * water floors may get lily pads, dry floors get new soil, possibly a swamp oak, plants and the
 * chunk's one frog. A second pass hangs vines from cave walls. All randomness is seeded from
 * positions and the world seed, so placements repeat for the same seed.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class Swamp27Decoration implements Feature {
    public static final MapCodec<Swamp27Decoration> CODEC = MapCodec.unit(Swamp27Decoration::new);

    public MapCodec<Swamp27Decoration> codec() { return CODEC; }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        if (!(level.getLevel().getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator host)
            || host.rootGeneration() != 24) return false;
        PopulationGenerationContext.Binding binding = PopulationGenerationContext.of(generator, level.getLevel());
        if (binding == null) return false;
        int minX = (origin.getX() >> 4) * 16;
        int minZ = (origin.getZ() >> 4) * 16;
        long seed = binding.random().seed();
        boolean changed = false;
        boolean frogPlaced = false;
        int trees = 0;
        // About one chunk in eight, chosen by a hash of its corner, may receive a frog.
        boolean frogOpportunity = Math.floorMod(WoodlandGroveGeometry.seed(seed, minX, 0, minZ, 61959L), 8) == 0;
        for (int x = minX; x < minX + 16; x++) for (int z = minZ; z < minZ + 16; z++) {
            int floors = 0;
            for (int y = 187; y >= 72; y--) {
                BlockPos at = new BlockPos(x, y, z);
                if (!level.getBlockState(at).isAir() || !level.getBiome(at).is(SanctuaryBiomeSource.SWAMP27)) continue;
                BlockPos floor = at.below();
                BlockState ground = level.getBlockState(floor);
                // Only still water counts, so flowing water is treated as ordinary ground and must
                // pass the natural test.
                boolean water = ground.getFluidState().is(FluidTags.WATER) && ground.getFluidState().isSource();
                if ((!water && !natural(ground)) || !roof(level, at) || lavaNearby(level, at)) continue;
                long local = WoodlandGroveGeometry.seed(seed, x, y, z, 11564327L);
                RandomSource detail = RandomSource.create(local);
                if (water) {
                    if (detail.nextInt(9) == 0) changed |= plant(level, at, Blocks.LILY_PAD.defaultBlockState());
                    // At most three floors per column are decorated, so in stacked caves the upper
                    // floors win.
                    if (++floors >= 3) break;
                    continue;
                }
                boolean wet = waterNearby(level, floor, 2);
                // Soil patches share one value over 6x5x6 blocks; two of five values give moss,
                // the rest grass, while floors with water within 2 blocks become mud.
                long patch = WoodlandGroveGeometry.seed(seed, Math.floorDiv(x, 6), y / 5, Math.floorDiv(z, 6), 5247271L);
                BlockState soil = (wet ? Blocks.MUD
                        : Math.floorMod(patch, 5) < 2 ? Blocks.MOSS_BLOCK : Blocks.GRASS_BLOCK).defaultBlockState();
                changed |= level.setBlock(floor, soil, 2);
                // Trees need local x and z between 4 and 11, a one-in-23 hash and room below y
                // 188, with at most two per chunk; the floor is set to grass before placing, and
                // it stays grass even if the tree fails.
                if (trees < 2 && (x & 15) >= 4 && (x & 15) <= 11 && (z & 15) >= 4 && (z & 15) <= 11
                        && Math.floorMod(local, 23L) == 0 && at.getY() + 9 < 188
                        && level.setBlock(floor, Blocks.GRASS_BLOCK.defaultBlockState(), 2)
                        && level.registryAccess().lookupOrThrow(Registries.FEATURE).getOrThrow(TreeFeatures.SWAMP_OAK)
                            .value().place(level, generator, RandomSource.create(local), at)) {
                    trees++;
                    changed = true;
                }
                // A tree trunk fills this block, so tree floors get no plants and do not count
                // toward the three-floor limit.
                if (level.getBlockState(at).isAir()) {
                    if (wet && detail.nextInt(5) == 0) changed |= plant(level, at, Blocks.SUGAR_CANE.defaultBlockState());
                    else if (detail.nextInt(13) == 0) changed |= plant(level, at, Blocks.FIREFLY_BUSH.defaultBlockState());
                    else if (detail.nextInt(4) == 0) changed |= plant(level, at, Blocks.SHORT_GRASS.defaultBlockState());
                    // The frog needs two air blocks of headroom and a floor with a collision
                    // shape; setPersistenceRequired then keeps it in the world.
                    if (!frogPlaced && frogOpportunity && wet && level.getBlockState(at).isAir()
                            && level.getBlockState(at.above()).isAir()
                            && !level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()) {
                        Frog frog = EntityTypes.FROG.create(level.getLevel(), EntitySpawnReason.CHUNK_GENERATION);
                        if (frog != null) {
                            frog.snapTo(x + 0.5, y, z + 0.5, detail.nextFloat() * 360.0F, 0.0F);
                            frog.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                                EntitySpawnReason.CHUNK_GENERATION, null);
                            frog.setPersistenceRequired();
                            level.addFreshEntityWithPassengers(frog);
                            frogPlaced = true;
                            changed = true;
                        }
                    }
                    if (++floors >= 3) break;
                }
            }
        }
        // Forty seeded attempts each pick a point one block in from the chunk edge between y 72
        // and 183 and hang vines from the first horizontal face with a natural neighbour.
        for (int attempt = 0; attempt < 40; attempt++) {
            RandomSource vines = RandomSource.create(WoodlandGroveGeometry.seed(seed, minX, attempt, minZ, 7409191L));
            BlockPos at = new BlockPos(minX + 1 + vines.nextInt(14), 72 + vines.nextInt(112), minZ + 1 + vines.nextInt(14));
            if (!level.getBiome(at).is(SanctuaryBiomeSource.SWAMP27) || !roof(level, at)) continue;
            for (Direction face : Direction.Plane.HORIZONTAL) if (natural(level.getBlockState(at.relative(face)))) {
                BlockState vine = Blocks.VINE.defaultBlockState().setValue(
                    VineBlock.getPropertyForFace(face), true);
                // Hangs at most four segments, stopping at non-air, another biome, a missing wall
                // or adjacent lava.
                for (int n = 0; n < 4 && at.getY() - n >= 72; n++) {
                    BlockPos segment = at.below(n);
                    if (!level.getBlockState(segment).isAir() || !level.getBiome(segment).is(SanctuaryBiomeSource.SWAMP27)) break;
                    if (!natural(level.getBlockState(segment.relative(face))) || lavaNearby(level, segment)) break;
                    changed |= plant(level, segment, vine);
                }
                // Only the first natural face is used, even if its vine could not be placed.
                break;
            }
        }
        return changed;
    }

    private static boolean plant(WorldGenLevel level, BlockPos at, BlockState plant) {
        return level.getBlockState(at).isAir() && plant.canSurvive(level, at) && level.setBlock(at, plant, 2);
    }

    /**
     * Looks 3 to 96 blocks up, never past y 280, so a floor at y 200 checks 203 through 280.
     */
    private static boolean roof(WorldGenLevel level, BlockPos at) {
        for (int y = at.getY() + 3; y <= Math.min(280, at.getY() + 96); y++)
            if (natural(level.getBlockState(new BlockPos(at.getX(), y, at.getZ())))) return true;
        return false;
    }

    /**
     * Tests a square of side 2 * radius + 1 at the floor's height, flowing or still.
     */
    private static boolean waterNearby(WorldGenLevel level, BlockPos floor, int radius) {
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++)
            if (level.getFluidState(floor.offset(dx, 0, dz)).is(FluidTags.WATER)) return true;
        return false;
    }

    /**
     * Checks all six neighbours.
     */
    private static boolean lavaNearby(WorldGenLevel level, BlockPos at) {
        for (Direction face : Direction.values())
            if (level.getFluidState(at.relative(face)).is(FluidTags.LAVA)) return true;
        return false;
    }

    /**
     * Stone and soil blocks that count as ground, roof and vine anchor.
     */
    static boolean natural(BlockState state) {
        return state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE) || state.is(Blocks.TUFF)
            || state.is(Blocks.CALCITE) || state.is(Blocks.ANDESITE) || state.is(Blocks.GRANITE)
            || state.is(Blocks.DIORITE) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)
            || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.PODZOL)
            || state.is(Blocks.MYCELIUM) || state.is(Blocks.MOSS_BLOCK) || state.is(Blocks.MUD)
            || state.is(Blocks.PACKED_MUD) || state.is(Blocks.CLAY);
    }
}
