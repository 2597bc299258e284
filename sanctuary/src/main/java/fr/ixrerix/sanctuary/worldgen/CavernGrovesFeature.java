package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Dark oaks, jungle trees and bamboo in the cavern island's dark and bamboo groves, with a moss,
 * mycelium or podzol floor, kept clear of the planned cavern water and lava.
 */
public final class CavernGrovesFeature extends IslandGrovesFeature {
    /**
     * The feature takes no configuration, so its codec always yields a fresh instance.
     */
    public static final MapCodec<CavernGrovesFeature> CODEC = MapCodec.unit(CavernGrovesFeature::new);

    public CavernGrovesFeature() {
        super(CavernIslandBiomeSource.DARK_GROVE, CavernIslandBiomeSource.BAMBOO_GROVE, 0);
    }

    public MapCodec<CavernGrovesFeature> codec() {
        return CODEC;
    }

    /**
     * These overrides go through the shared cavern runtime, so groves see the same cached plan
     * that carves the water and lava.
     */
    @Override
    boolean enabled(NoiseBasedChunkGenerator generator) {
        return CavernHydrologyRuntime.enabled(generator);
    }

    @Override
    PopulationHydrology.Plan water(NoiseBasedChunkGenerator generator, RandomState random) {
        return CavernHydrologyRuntime.plan(generator, random);
    }

    @Override
    boolean protects(NoiseBasedChunkGenerator generator, RandomState random, BlockPos base, int radius, int height, int rootDepth) {
        return CavernHydrologyRuntime.protects(generator, random, base, radius, height, rootDepth);
    }
}
