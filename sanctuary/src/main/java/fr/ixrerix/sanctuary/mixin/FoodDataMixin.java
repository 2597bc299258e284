/*
 * Rewires hunger so that ProgressEffects.foodCapacity sets the food cap instead of the fixed 20.
 * The literal 20 in add and tick, and the 18 regeneration threshold in tick, are replaced by
 * values derived from that capacity. When boundFood holds, food is clamped to the range zero to
 * capacity and saturation to the range zero to food, at the start of each tick and after each
 * setter. needsFood compares against the same capacity, and a sprint check runs after every tick.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.progression.ProgressEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FoodData.class)
public abstract class FoodDataMixin {
    @Shadow private int foodLevel;
    @Shadow private float saturationLevel;

    /**
     * Eating can fill food up to the player's current capacity rather than to 20.
     */
    @ModifyConstant(method = "add", constant = @Constant(intValue = 20))
    private int sanctuary$foodCapacity(int original) { return ProgressEffects.foodCapacity((FoodData) (Object) this); }

    /**
     * Each place tick compared food with 20 now uses the full capacity; the captured player
     * argument goes unused.
     */
    @ModifyConstant(method = "tick", constant = @Constant(intValue = 20))
    private int sanctuary$fastRegenerationThreshold(int original, ServerPlayer player) { return ProgressEffects.foodCapacity((FoodData) (Object) this); }

    /**
     * The slow-regeneration threshold is nine tenths of the capacity, rounded up: a capacity of 20
     * gives ceil(18.0) = 18, as before, and a capacity of 15 gives ceil(13.5) = 14.
     */
    @ModifyConstant(method = "tick", constant = @Constant(intValue = 18))
    private int sanctuary$slowRegenerationThreshold(int original, ServerPlayer player) { return (int) Math.ceil(ProgressEffects.foodCapacity((FoodData) (Object) this) * .9); }

    /**
     * Runs before tick reads the levels, so a capacity that shrank since the last tick cannot
     * leave food above it. Saturation is capped by the food level that was just clamped, never by
     * the old one.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void sanctuary$clampBeforeTick(ServerPlayer player, CallbackInfo callback) {
        if (!ProgressEffects.boundFood((FoodData) (Object) this)) return;
        int capacity = ProgressEffects.foodCapacity((FoodData) (Object) this);
        foodLevel = Math.clamp(foodLevel, 0, capacity);
        saturationLevel = Math.clamp(saturationLevel, 0f, foodLevel);
    }

    /**
     * Checked after tick has applied this tick's hunger changes, so the sprint decision uses the
     * updated levels.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void sanctuary$stopHungrySprint(ServerPlayer player, CallbackInfo callback) {
        if (player.isSprinting() && !ProgressEffects.canSprint(player)) player.setSprinting(false);
    }

    /**
     * Replaces needsFood entirely, so eating stays allowed whenever food is below the current
     * capacity, not below 20.
     */
    @Inject(method = "needsFood", at = @At("HEAD"), cancellable = true)
    private void sanctuary$useCurrentCapacity(CallbackInfoReturnable<Boolean> callback) { callback.setReturnValue(foodLevel < ProgressEffects.foodCapacity((FoodData) (Object) this)); }

    /**
     * Clamps after the setter has stored the value, so a value above capacity ends at the cap and
     * a negative one at zero; saturation is left as it was.
     */
    @Inject(method = "setFoodLevel", at = @At("RETURN"))
    private void sanctuary$clampSetFoodLevel(int value, CallbackInfo callback) {
        if (ProgressEffects.boundFood((FoodData) (Object) this)) foodLevel = Math.clamp(foodLevel, 0, ProgressEffects.foodCapacity((FoodData) (Object) this));
    }

    /**
     * Bounds saturation by the current food level, as the clamp before each tick does.
     */
    @Inject(method = "setSaturation", at = @At("RETURN"))
    private void sanctuary$clampSetSaturation(float value, CallbackInfo callback) {
        if (ProgressEffects.boundFood((FoodData) (Object) this)) saturationLevel = Math.clamp(saturationLevel, 0f, foodLevel);
    }
}
