/*
 * Enlarges items in slots that InventoryHotbarVisual.expanded reports for this screen. Their
 * drawing is wrapped in a scale transform, and their hover test is replaced by a larger rectangle.
 * Both hooks ask expanded the same question for each slot, so the drawn size and the hit area
 * change together.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.ixrerix.sanctuary.client.InventoryHotbarVisual;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Enlarges expanded slots' items by 12.5% and widens their click target to match.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class InventoryHotbarVisualMixin {
    /**
     * Container origin on screen, read by the hover test to turn slot-relative coordinates into
     * screen coordinates.
     */
    @Shadow
    protected int leftPos;

    @Shadow
    protected int topPos;

    @WrapMethod(method = "extractSlot")
    private void sanctuary$largerHotbarItems(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY,
                                             Operation<Void> original) {
        if (!InventoryHotbarVisual.expanded((Screen) (Object) this, slot)) {
            original.call(graphics, slot, mouseX, mouseY);
            return;
        }

        // Pushing here and popping in finally confines the scale to this slot and keeps the matrix
        // stack balanced for later slots, even if drawing throws.
        graphics.pose().pushMatrix();
        try {
            // Scale around the slot's origin.
            graphics.pose().translate(slot.x, slot.y);
            graphics.pose().scale(1.125F, 1.125F);
            // Translating, scaling, then translating back keeps the slot's corner fixed. With
            // slot.x 8, local 8 stays at 8 and local 24 maps to 8 + 16 × 1.125 = 26.
            graphics.pose().translate(-slot.x, -slot.y);
            original.call(graphics, slot, mouseX, mouseY);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    @Inject(method = "isHovering(Lnet/minecraft/world/inventory/Slot;DD)Z", at = @At("HEAD"), cancellable = true)
    private void sanctuary$largerClickTarget(Slot slot, double mouseX, double mouseY,
                                             CallbackInfoReturnable<Boolean> callback) {
        // With leftPos 100 and slot.x 8, x from 107 inclusive to 127 exclusive counts as hovering,
        // which is 20 px. Slots that are not expanded fall through to vanilla's test.
        if (InventoryHotbarVisual.expanded((Screen) (Object) this, slot)) {
            // Covers the enlarged 18 px item plus one pixel of margin on each side.
            callback.setReturnValue(
                mouseX >= leftPos + slot.x - 1 && mouseX < leftPos + slot.x + 19
                    && mouseY >= topPos + slot.y - 1 && mouseY < topPos + slot.y + 19);
        }
    }
}
