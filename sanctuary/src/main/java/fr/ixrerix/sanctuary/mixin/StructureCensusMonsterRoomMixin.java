/*
 * Reports monster rooms to StructureCensusService after MonsterRoomFeature.place returns, passing
 * the world-generation level and the origin the feature was asked to place at.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.knowledge.structures.StructureCensusService;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.MonsterRoomFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Captures successfully placed monster rooms at their feature origin.
 */
@Mixin(MonsterRoomFeature.class)
public abstract class StructureCensusMonsterRoomMixin {

    @Inject(method = "place", at = @At("RETURN"))
    private void sanctuary$recordSuccessfulRoom(WorldGenLevel level, ChunkGenerator generator, RandomSource random,
            BlockPos origin, CallbackInfoReturnable<Boolean> callback) {
        // Only rooms that place reports as placed are recorded; Boolean.TRUE.equals also treats a
        // null result as not placed.
        if (Boolean.TRUE.equals(callback.getReturnValue())) {
            StructureCensusService.observeMonsterRoom(level, origin);
        }
    }
}
