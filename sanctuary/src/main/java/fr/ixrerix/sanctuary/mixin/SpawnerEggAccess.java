/*
 * Invoker onto BaseSpawner's getOrCreateNextSpawnData, which the spawner egg drop uses to find the
 * entity the spawner holds next, given a level, random source and position.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SpawnData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the spawner's next spawn data. */
@Mixin(BaseSpawner.class)
public interface SpawnerEggAccess {
    @Invoker("getOrCreateNextSpawnData")
    SpawnData sanctuary$nextSpawn(Level level, RandomSource random, BlockPos pos);
}
