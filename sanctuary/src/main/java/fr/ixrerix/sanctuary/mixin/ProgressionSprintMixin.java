/*
 * Rewrites the flag passed to setSprinting before the method uses it, so a player's request to
 * sprint becomes false unless ProgressEffects.canSprint allows it.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.progression.ProgressEffects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Players may only start sprinting when the progression effects allow it. */
@Mixin(LivingEntity.class)
public abstract class ProgressionSprintMixin {

    @ModifyVariable(method = "setSprinting", at = @At("HEAD"), argsOnly = true)
    private boolean sanctuary$requireFood(boolean sprinting) {
        // Non-player entities and any false request pass through unchanged, so stopping a sprint
        // is never blocked.
        return sprinting && (!((Object) this instanceof Player player) || ProgressEffects.canSprint(player));
    }
}
