/*
 * Lets a sneaking player put down a carried entity with the use key by sending a Drop packet in
 * place of vanilla item use. It only acts when a local player exists, progression is active and
 * shift is held.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.ProgressionClient;
import fr.ixrerix.sanctuary.cosmetics.CarryService;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sneaking use puts down a carried entity, even with an empty hand. */
@Mixin(Minecraft.class)
public abstract class CarryDropMixin {
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void sanctuary$putDownEvenWithEmptyHand(CallbackInfo ci) {
        Minecraft minecraft = (Minecraft) (Object) this;
        if (minecraft.player != null && ProgressionClient.active()
                && minecraft.player.isShiftKeyDown()) {
            // Aiming at a player for whom CarryService.pair returns false counts as climbing,
            // which keeps the drop from firing so the press goes on to vanilla.
            boolean climbing = minecraft.hitResult instanceof EntityHitResult hit
                    && hit.getEntity() instanceof Player
                    && !CarryService.pair(minecraft.player, hit.getEntity());
            // The drop also needs the server to accept the Drop channel, otherwise vanilla use
            // runs; the posture shortcut is consumed before sending so this press does not also
            // trigger it.
            if (CarryService.carrying(minecraft.player) && !climbing
                    && ClientPlayNetworking.canSend(CarryService.Drop.TYPE)) {
                ProgressionClient.consumePostureShortcut();
                ClientPlayNetworking.send(new CarryService.Drop());
                ci.cancel();
            } else if (minecraft.hitResult instanceof EntityHitResult hit
                    && (hit.getEntity() instanceof Player || CarryService.animal(hit.getEntity()))) {
                // Sneaking use on a carryable target does not trigger the posture shortcut.
                ProgressionClient.consumePostureShortcut();
            }
        }
    }
}
