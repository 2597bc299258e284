/*
 * Refreshes block knowledge from a server player's inventory after every container click.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class BlockKnowledgeContainerMixin {
  /**
   * TAIL runs after the click has moved items, so observeInventory sees the resulting contents.
   */
  @Inject(
      method = "clicked",
      at = @At("TAIL"))
  private void sanctuary$observePlayerContents(int slotId, int button, ContainerInput input,
      Player player, CallbackInfo info) {
    // Client-side players are skipped because observeInventory takes a ServerPlayer.
    if (player instanceof ServerPlayer serverPlayer) {
      BlockKnowledgeService.observeInventory(serverPlayer);
    }
  }
}
