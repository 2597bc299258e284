/*
 * Releases any carry involving a player as the player list removes them.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.CarryService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
public abstract class CarryLogoutMixin {
  /**
   * HEAD runs detach before any of remove's own work, including saving the player.
   */
  @Inject(method = "remove", at = @At("HEAD"))
  private void sanctuary$detachBeforePlayerSave(ServerPlayer p, CallbackInfo info) {
    CarryService.detach(p);
  }
}
