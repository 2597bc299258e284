/*
 * Replaces a player's tab-list name with their display name whenever ProgressionService assigns
 * them a colour; players without one keep the vanilla value. The check runs after vanilla returns,
 * so it overrides whatever name vanilla chose.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.progression.ProgressionService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class InhabitantTabNameMixin {
    @Inject(method = "getTabListDisplayName", at = @At("RETURN"), cancellable = true)
    private void sanctuary$inhabitantTabName(CallbackInfoReturnable<Component> callback) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        if (ProgressionService.color(player) != null) {
            callback.setReturnValue(player.getDisplayName());
        }
    }
}
