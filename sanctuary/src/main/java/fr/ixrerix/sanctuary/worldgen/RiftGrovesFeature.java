package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Dark oaks, jungle trees and bamboo in the rift island's dark and bamboo groves, with a moss,
 * mycelium or podzol floor, kept clear of the planned rift water and lava.
 */
public final class RiftGrovesFeature extends IslandGrovesFeature {
    /**
     * The feature has no configuration, so the codec encodes nothing and every decode yields a
     * fresh instance.
     */
    public static final MapCodec<RiftGrovesFeature> CODEC = MapCodec.unit(RiftGrovesFeature::new);

    public RiftGrovesFeature() {
        // The two biome keys pick the groves this feature fills.
        super(RiftIslandBiomeSource.DARK_GROVE, RiftIslandBiomeSource.BAMBOO_GROVE, 2000);
    }

    public MapCodec<RiftGrovesFeature> codec() {
        return CODEC;
    }

    @Override
    boolean enabled(NoiseBasedChunkGenerator generator) {
        return RiftHydrologyRuntime.enabled(generator);
    }

    /**
     * RiftHydrologyRuntime.plan throws for generators without the rift settings, so this relies on
     * enabled being checked first.
     */
    @Override
    PopulationHydrology.Plan water(NoiseBasedChunkGenerator generator, RandomState random) {
        return RiftHydrologyRuntime.plan(generator, random);
    }

    /**
     * Delegates to the same footprint test used for every rift structure, so trees keep the same
     * margins around water and lava.
     */
    @Override
    boolean protects(NoiseBasedChunkGenerator generator, RandomState random, BlockPos base, int radius, int height, int rootDepth) {
        return RiftHydrologyRuntime.protects(generator, random, base, radius, height, rootDepth);
    }
}
