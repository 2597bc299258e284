/*
 * Lets WeatherClient add its own layers to each environment attribute builder, after the default
 * layers for the level.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.WeatherClient;

import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnvironmentAttributeSystem.Builder.class)
public abstract class WeatherEnvironmentMixin {
  @Inject(method = "addDefaultLayers", at = @At("RETURN"))
  private void sanctuary$dailyAtmosphere(
      final Level level,
      final CallbackInfoReturnable<EnvironmentAttributeSystem.Builder> ci) {
    // At RETURN, getReturnValue is the builder that already holds the default layers, so
    // WeatherClient's layers are added after them.
    WeatherClient.layers(ci.getReturnValue(), level);
  }
}
