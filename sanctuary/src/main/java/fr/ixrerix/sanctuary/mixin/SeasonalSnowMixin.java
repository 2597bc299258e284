package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.weather.WeatherService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the weather service calls for snow, every biome with precipitation decides
 * snow placement by height, block light, the block in place and snow survival,
 * without its own temperature check.
 */
@Mixin(Biome.class)
public abstract class SeasonalSnowMixin {
    @Inject(method = "shouldSnow", at = @At("HEAD"), cancellable = true)
    private void sanctuary$snow(final LevelReader reader, final BlockPos pos,
                                final CallbackInfoReturnable<Boolean> callback) {
        // Any non-server reader, no seasonal snow, or a biome without precipitation keeps
        // vanilla's own check.
        if (!(reader instanceof ServerLevel level) || !WeatherService.snow(level) || !((Biome) (Object) this).hasPrecipitation()) {
            return;
        }
        BlockState state = reader.getBlockState(pos);
        // Light below 10 and air-or-snow match vanilla's placement rule; the biome temperature
        // check is the one left out.
        callback.setReturnValue(reader.isInsideBuildHeight(pos.getY())
                && reader.getBrightness(LightLayer.BLOCK, pos) < 10
                && (state.isAir() || state.is(Blocks.SNOW))
                && Blocks.SNOW.defaultBlockState().canSurvive(reader, pos));
    }
}
