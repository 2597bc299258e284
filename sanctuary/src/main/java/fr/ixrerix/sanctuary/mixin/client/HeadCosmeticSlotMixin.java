/*
 * Intercepts button-3 presses over slot 66 of the player inventory screen and sends an Interact
 * payload instead of letting vanilla handle the click. The press handler sets a per-screen flag.
 * The release handler reads that flag and clears it, so the release belonging to a handled press
 * is consumed as well.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.SanctuaryInventoryClient;
import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticData;
import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticPayloads;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets a mouse button 3 click on the head cosmetic slot interact with the worn cosmetic. */
@Mixin(AbstractContainerScreen.class)
public abstract class HeadCosmeticSlotMixin {
    @Unique
    private boolean sanctuary$cosmeticClick;

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void sanctuary$useCosmetic(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> callback) {
        // Cleared on every press, so a flag left by a release that never arrived cannot swallow a
        // later unrelated release.
        sanctuary$cosmeticClick = false;
        Minecraft client = Minecraft.getInstance();
        // Other screens, shift-clicks, spectators and other buttons fall straight through to
        // vanilla with the flag left false.
        if ((Object) this instanceof InventoryScreen screen && SanctuaryInventoryClient.active()
            && client.player != null && !client.player.isSpectator()
            && !event.hasShiftDown() && event.button() == 3) {
            Slot slot = screen.getMenu().getSlot(66);
            AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) this;
            // Slot coordinates are relative to the container's origin. For example, a left offset
            // of 100 and slot.x 8 give a hit range of x 108 up to but not including 124.
            int left = accessor.sanctuary$getLeftPos() + slot.x;
            int top = accessor.sanctuary$getTopPos() + slot.y;
            // A click outside the 16 by 16 item area, on an inactive slot, or with a cursor stack
            // the cosmetic cannot interact with returns without cancelling, so vanilla handles it.
            if (event.x() < left || event.x() >= left + 16 || event.y() < top || event.y() >= top + 16
                || !slot.isActive() || !HeadCosmeticData.canInteractWithCursor(
                slot.getItem(), screen.getMenu().getCarried())) {
                return;
            }
            // The client only reports the click, and changes no slot contents itself.
            ClientPlayNetworking.send(
                new HeadCosmeticPayloads.Interact(-1));
            sanctuary$cosmeticClick = true;
            // Returning true marks the press as handled and skips vanilla's mouseClicked, so no
            // normal slot click happens.
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true)
    private void sanctuary$finishCosmetic(MouseButtonEvent event, CallbackInfoReturnable<Boolean> callback) {
        // Swallows the release of a click that was handled as a cosmetic interaction.
        if (sanctuary$cosmeticClick && event.button() == 3) {
            sanctuary$cosmeticClick = false;
            callback.setReturnValue(true);
        }
    }
}
