package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.stars.StarService;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * After an advancement award call returns, notifies StarService with the owning player and the
 * advancement, only when award reported true. Calls that return false send nothing.
 */
@Mixin(PlayerAdvancements.class)
abstract class StarAdvancementMixin {

    @Shadow
    private ServerPlayer player;

    @Inject(method = "award", at = @At("RETURN"))
    private void sanctuary$star(AdvancementHolder holder, String criterion, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) StarService.advancement(this.player, holder);
    }
}
