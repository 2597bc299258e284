/*
 * Runs SanctuarySpawn.initialize on fake levels whose generator reports a base height of surface +
 * 1 for each column. The tests check several cases. On a disc the spawn lands one block above the
 * centre. On a ring island it lands on the ring nearest the centre. A level with unrelated
 * settings gets no spawn, while a Sanctuary level with no ground throws. A one-column pillar is
 * chosen only when no flat 3×3 patch exists.
 */
package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.List;
import java.util.Optional;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

import org.junit.jupiter.api.Test;

/** The shared spawn is searched on natural ground, nearest the island centre first. */
class SanctuarySpawnTest {
    /**
     * Only the settings key and getBaseHeight matter: the base height is surface + 1, the first
     * block above the ground, and the level uses seed 5.
     */
    private static FakeLevel level(ResourceKey<NoiseGeneratorSettings> settings, IntBinaryOperator surface) {
        NoiseGeneratorSettings value = new NoiseGeneratorSettings(null, null, null, null, null, List.of(), 63, false,
                Optional.empty(), false, Optional.empty());
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(null, new Holder.Reference<>(settings, value)) {
            @Override
            public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
                return surface.applyAsInt(x, z) + 1;
            }
        };
        return new FakeLevel(generator, RandomState.create(null, 5L, value), 5L, surface);
    }

    @Test
    void spawnIsSetOnTheGroundNearestTheCentre() {
        // A disc of radius 60 at height 100 gives a spawn of (0, 101, 0), one block above the
        // ground at the centre.
        FakeLevel flat = level(SanctuarySpawn.SETTINGS, (x, z) -> Math.hypot(x, z) < 60 ? 100 : -1);
        SanctuarySpawn.initialize(flat);
        assertEquals(Level.OVERWORLD, flat.respawn.dimension());
        assertEquals(new BlockPos(0, 101, 0), flat.respawn.pos());
        // A ring island with a void heart: the first ring that reaches ground wins.
        FakeLevel ring = level(SanctuarySpawn.POPULATION_5_SETTINGS, (x, z) -> Math.hypot(x, z) >= 20 && Math.hypot(x, z) < 60 ? 100 : -1);
        SanctuarySpawn.initialize(ring);
        BlockPos spawn = ring.respawn.pos();
        assertEquals(101, spawn.getY());
        double distance = Math.hypot(spawn.getX(), spawn.getZ());
        assertTrue(distance >= 20 && distance < 24, spawn.toString());
    }

    @Test
    void otherWorldsAreLeftAloneAndAWorldWithoutGroundFails() {
        // A settings key outside Sanctuary's own is ignored, and no respawn point is set.
        FakeLevel vanilla = level(ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("elsewhere")), (x, z) -> 100);
        SanctuarySpawn.initialize(vanilla);
        assertNull(vanilla.respawn);
        FakeLevel empty = level(SanctuarySpawn.CAVERN_SETTINGS, (x, z) -> -1);
        // A cavern world with no ground throws, with a message naming the 288-block search, and no
        // respawn point is set.
        IllegalStateException failed = assertThrows(IllegalStateException.class, () -> SanctuarySpawn.initialize(empty));
        assertTrue(failed.getMessage().contains("no natural safe ground within 288"), failed.getMessage());
        assertNull(empty.respawn);
    }

    @Test
    void aSingleColumnIsOnlyAFallbackWhenNoFlatThreeByThreeExists() {
        // A one-block pillar at the centre: the spawn moves to the first flat 3x3 patch instead.
        FakeLevel pillar = level(SanctuarySpawn.SETTINGS, (x, z) -> x == 0 && z == 0 ? 110 : Math.hypot(x, z) < 60 ? 100 : -1);
        SanctuarySpawn.initialize(pillar);
        assertEquals(new BlockPos(-4, 101, -4), pillar.respawn.pos());
        // Nothing but the pillar: its top is the fallback.
        FakeLevel alone = level(SanctuarySpawn.SETTINGS, (x, z) -> x == 0 && z == 0 ? 110 : -1);
        // With no other ground, the top of the single column at 110 gives the spawn (0, 111, 0).
        SanctuarySpawn.initialize(alone);
        assertEquals(new BlockPos(0, 111, 0), alone.respawn.pos());
    }
}
