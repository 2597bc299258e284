/*
 * Makes a player's maximum air supply come from their progression record: when ProgressEffects
 * returns a record, its maxAir() replaces the vanilla value. Non-player entities, and players for
 * whom it returns null, keep the default.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class ProgressionAirMixin {
    @Inject(method = "getMaxAirSupply", at = @At("HEAD"), cancellable = true)
    private void sanctuary$air(CallbackInfoReturnable<Integer> callback) {
        if ((Object) this instanceof Player player) {
            ProgressRecord progress = ProgressEffects.get(player);
            if (progress != null) callback.setReturnValue(progress.maxAir());
        }
    }
}
