/*
 * Generates a setter for MobEffectInstance's private duration field, so callers can overwrite an
 * effect's remaining ticks directly.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MobEffectInstance.class)
public interface CompanionEffectAccess {
    @Accessor("duration")
    void sanctuary$duration(int value);
}
