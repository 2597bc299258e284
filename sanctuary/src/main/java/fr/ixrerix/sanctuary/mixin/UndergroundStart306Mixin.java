/*
 * Wraps StructureStart.placeInChunk so that the entire original placement runs inside
 * Village306.placing for this start.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.ixrerix.sanctuary.worldgen.underground306.Village306;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Runs the whole start placement inside Village306's placing scope.
 */
@Mixin(StructureStart.class)
public abstract class UndergroundStart306Mixin {

    @WrapMethod(method = "placeInChunk")
    private void sanctuary$projectVillage306(
            WorldGenLevel level,
            StructureManager structureManager,
            ChunkGenerator chunkGenerator,
            RandomSource random,
            BoundingBox originalScope,
            ChunkPos chunkPos,
            Operation<Void> original) {
        // Village306.placing itself invokes the original method through the callback, with every
        // argument unchanged, so whatever it sets up around the call covers every write the
        // placement makes.
        Village306.placing((StructureStart) (Object) this,
                () -> original.call(level, structureManager, chunkGenerator, random, originalScope, chunkPos));
    }
}
