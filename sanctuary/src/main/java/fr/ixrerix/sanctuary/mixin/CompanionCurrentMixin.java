/*
 * Rewrites the scale argument of applyCurrentTo before the method body runs. For water currents,
 * CompanionMotionRules.current chooses the scale from the entity and the original scale. Any other
 * fluid keeps the incoming value.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionMotionRules;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityFluidInteraction;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(EntityFluidInteraction.class)
public abstract class CompanionCurrentMixin {

    @ModifyVariable(method = "applyCurrentTo", at = @At("HEAD"), argsOnly = true)
    private double sanctuary$current(double scale, TagKey<Fluid> fluid, Entity entity, double original) {
        return fluid.equals(FluidTags.WATER) ? CompanionMotionRules.current(entity, scale) : scale;
    }
}
