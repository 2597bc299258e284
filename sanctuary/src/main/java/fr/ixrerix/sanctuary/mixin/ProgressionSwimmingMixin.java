package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.progression.ProgressEffects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Swimming is refused to players who have not learned it yet. */
@Mixin(Entity.class)
public abstract class ProgressionSwimmingMixin {

    @ModifyVariable(method = "setSwimming", at = @At("HEAD"), argsOnly = true)
    private boolean sanctuary$learnedSwimming(boolean swim) {
        // Only a request to start swimming can be refused; false always passes, and non-players
        // are untouched.
        return swim && (!((Object) this instanceof Player p) || ProgressEffects.canSwim(p));
    }

    /**
     * For a player who cannot swim, vanilla's swimming update is skipped: sprinting
     * stops on contact with water and the swimming state is cleared.
     */
    @Inject(method = "updateSwimming", at = @At("HEAD"), cancellable = true)
    private void sanctuary$waterEntry(CallbackInfo ci) {
        if ((Object) this instanceof Player p && !ProgressEffects.canSwim(p)) {
            // Sprinting into water is what starts vanilla swimming, so it is stopped first.
            if (p.isInWater() && p.isSprinting()) {
                p.setSprinting(false);
            }
            // Clears a swimming state left from before, since the cancelled update would otherwise
            // never reset it.
            p.setSwimming(false);
            ci.cancel();
        }
    }
}
