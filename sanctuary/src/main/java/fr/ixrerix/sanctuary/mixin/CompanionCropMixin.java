/*
 * Wraps the random number call in a crop's random tick so a bee companion can change the growth
 * roll. The level, position and state come from the tick's own arguments.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import fr.ixrerix.sanctuary.companion.CompanionProduction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets a bee companion's crop cycle adjust the growth roll of a crop's random tick.
 */
@Mixin(CropBlock.class)
public abstract class CompanionCropMixin {
    @WrapOperation(method = "randomTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;nextInt(I)I"))
    private int sanctuary$beeGrowth(RandomSource random, int bound, Operation<Integer> original,
            @Local(argsOnly = true) BlockState state, @Local(argsOnly = true) ServerLevel level,
            @Local(argsOnly = true) BlockPos pos) {
        // The vanilla roll is drawn first through original, then passed with the level, position,
        // state, random source and bound to CompanionProduction.cropRoll, whose result replaces
        // it.
        return CompanionProduction.cropRoll(level, pos, state, random, bound, original.call(random, bound));
    }
}
