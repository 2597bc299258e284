/*
 * Halves a happy ghast's ridden input whenever CrewBoats reports that ghast as boosted.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import fr.ixrerix.sanctuary.boats.CrewBoats;

import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(HappyGhast.class)
abstract class HappyGhastSpeedMixin {
    /**
     * Scales the returned vector, so an input of (0, 0, 1) becomes (0, 0, 0.5). Ghasts that are
     * not boosted keep their input unchanged.
     */
    @ModifyReturnValue(method = "getRiddenInput", at = @At("RETURN"))
    private Vec3 sanctuary$singleSpeedMultiplier(Vec3 input) {
        return CrewBoats.boosted((HappyGhast) (Object) this) ? input.scale(.5) : input;
    }
}
