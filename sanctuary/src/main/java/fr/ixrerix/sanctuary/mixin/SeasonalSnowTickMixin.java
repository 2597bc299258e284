/*
 * Hooks two points of the server level's per-column precipitation tick. A melt step runs at the
 * start. The biome's snow check is wrapped, so its answer passes through the accumulation logic
 * before the tick acts on it. Both hooks cast the mixin instance to the same ServerLevel.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.ixrerix.sanctuary.weather.SeasonalSnowMelt;
import fr.ixrerix.sanctuary.weather.SnowAccumulation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins seasonal snow to the chunk precipitation tick: the column melts first, then vanilla's
 * snowfall decision goes through the slower layered accumulation.
 */
@Mixin(ServerLevel.class)
public abstract class SeasonalSnowTickMixin {
    /**
     * At HEAD, melting sees the column as it stood before this tick can place any snow.
     */
    @Inject(method = "tickPrecipitation", at = @At("HEAD"))
    private void sanctuary$melt(BlockPos column, CallbackInfo ci) {
        SeasonalSnowMelt.tick((ServerLevel) (Object) this, column);
    }

    @WrapOperation(method = "tickPrecipitation",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/biome/Biome;shouldSnow(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;)Z"))
    private boolean sanctuary$accumulate(Biome biome, LevelReader reader, BlockPos pos, Operation<Boolean> original) {
        // The vanilla shouldSnow answer is still computed and passed on. The accumulation code's
        // return value is the one the tick uses in its place.
        return SnowAccumulation.replaceNative((ServerLevel) (Object) this, pos, original.call(biome, reader, pos));
    }
}
