/*
 * Calls a living entity's protected hurt-sound and sound-volume methods, so code outside the class
 * can play the hurt sound that entity would use for a given damage source, at its own volume.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface FamiliarVoiceAccess {
    @Invoker("getHurtSound") SoundEvent sanctuary$hurtSound(DamageSource source);
    @Invoker("getSoundVolume") float sanctuary$soundVolume();
}
