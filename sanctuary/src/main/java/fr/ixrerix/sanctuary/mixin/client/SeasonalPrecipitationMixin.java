/*
 * Turns precipitation in the client overworld into snow while the client weather state is active
 * and its kind is a snow kind. It runs on vanilla's result, so positions with no precipitation
 * stay dry.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.WeatherClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class SeasonalPrecipitationMixin {
    @Inject(method = "getPrecipitationAt", at = @At("RETURN"), cancellable = true)
    private void sanctuary$snow(BlockPos pos, CallbackInfoReturnable<Biome.Precipitation> callback) {
        ClientLevel level = (ClientLevel) (Object) this;
        // The dimension and weather checks come first; only a non-NONE vanilla result is replaced,
        // so rain becomes snow.
        if (level.dimension().equals(Level.OVERWORLD)
                && WeatherClient.state().active()
                && WeatherClient.state().kind().snow()
                && callback.getReturnValue() != Biome.Precipitation.NONE) {
            callback.setReturnValue(Biome.Precipitation.SNOW);
        }
    }
}
