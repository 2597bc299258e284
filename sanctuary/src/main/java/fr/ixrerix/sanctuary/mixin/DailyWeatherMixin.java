/*
 * Runs WeatherService's schedule each time the server level advances its weather cycle. While
 * WeatherService reports a schedule active for this level, the weather-advance rule reads as false
 * inside that method. The reset after sleeping is also skipped. Together these leave weather
 * changes to the schedule alone.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.ixrerix.sanctuary.weather.WeatherService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives the daily weather schedule, suspends vanilla weather advancement while it is active
 * and keeps it when sleeping would reset the weather cycle.
 */
@Mixin(ServerLevel.class)
public abstract class DailyWeatherMixin {
    /**
     * At HEAD, so the schedule is updated before the rule check below asks WeatherService.active.
     */
    @Inject(method = "advanceWeatherCycle", at = @At("HEAD"))
    private void sanctuary$dailyForecast(CallbackInfo ci) {
        WeatherService.tick((ServerLevel)(Object)this);
    }
    @WrapOperation(method = "advanceWeatherCycle",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/gamerules/GameRules;get(Lnet/minecraft/world/level/gamerules/GameRule;)Ljava/lang/Object;"))
    private Object sanctuary$keepNativeInterpolation(GameRules rules, GameRule<?> rule, Operation<Object> original) {
        // Only the ADVANCE_WEATHER lookup is overridden, and only inside advanceWeatherCycle; the
        // rest of that method still runs and other rules are read normally.
        return rule == GameRules.ADVANCE_WEATHER && WeatherService.active((ServerLevel)(Object)this)
                ? false : original.call(rules, rule);
    }
    @Inject(method = "resetWeatherCycle", at = @At("HEAD"), cancellable = true)
    private void sanctuary$keepDailyWeatherAfterSleep(CallbackInfo ci) {
        // Cancelling at HEAD leaves the weather as the schedule set it when players finish
        // sleeping.
        if (WeatherService.active((ServerLevel)(Object)this)) ci.cancel();
    }
}
