/*
 * Adds Sanctuary slot labels to inventory tooltips, but only on an InventoryScreen while
 * SanctuaryInventoryClient is active. For an empty hovered slot, the label becomes the whole
 * tooltip. For a filled slot, the label is spliced into the item's lines.
 * InventoryEquipmentLabels.label maps a slot index to a label, and null means that slot gets none.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.InventoryEquipmentLabels;
import fr.ixrerix.sanctuary.client.SanctuaryInventoryClient;
import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Labels Sanctuary's equipment slots in the inventory screen's tooltips. */
@Mixin(AbstractContainerScreen.class)
public abstract class InventoryEquipmentTooltipMixin {
    @Inject(method = "extractTooltip", at = @At("HEAD"))
    private void sanctuary$emptyEquipmentLabel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo callback) {
        // The empty-slot label appears only when nothing is held on the cursor.
        if ((Object) this instanceof InventoryScreen screen && SanctuaryInventoryClient.active()
            && screen.getMenu().getCarried().isEmpty()) {
            Slot slot = ((AbstractContainerScreenAccessor) this).sanctuary$getHoveredSlot();
            // Filled slots are left to the second hook, which adds the label beside the item's own
            // lines.
            if (slot != null && !slot.hasItem()) {
                Component label = InventoryEquipmentLabels.label(slot.index);
                if (label != null) {
                    // Queued at HEAD, before vanilla's own tooltip logic runs for this frame.
                    graphics.setTooltipForNextFrame(label, mouseX, mouseY);
                }
            }
        }
    }

    /** Inserts the slot label after the item's title line. */
    @Inject(method = "getTooltipFromContainerItem", at = @At("RETURN"), cancellable = true)
    private void sanctuary$filledEquipmentLabel(ItemStack stack, CallbackInfoReturnable<List<Component>> callback) {
        // The check repeats the screen test because the mixin applies to every container screen.
        if ((Object) this instanceof InventoryScreen && SanctuaryInventoryClient.active()) {
            Slot slot = ((AbstractContainerScreenAccessor) this).sanctuary$getHoveredSlot();
            // With no hovered slot, the vanilla lines are returned unchanged.
            if (slot == null) {
                return;
            }
            Component label = InventoryEquipmentLabels.label(slot.index);
            if (label != null) {
                // Copies the returned list into an ArrayList so it can be extended whatever list
                // type vanilla returned.
                ArrayList<Component> lines = new ArrayList<>(callback.getReturnValue());
                // Math.min keeps the index valid: a list with a title gets the label at index 1,
                // and an empty list gets it at index 0. copy() styles a new component rather than
                // the one label returned.
                lines.add(Math.min(1, lines.size()), label.copy().withStyle(ChatFormatting.GRAY));
                // Slot 66 also gets the usage hint at the end of the list when its stack reports
                // itself interactive.
                if (slot.index == 66 && HeadCosmeticData.selfInteractive(stack)) {
                    lines.add(Component.translatable("sanctuary.cosmetic.inventory_hint").withStyle(ChatFormatting.GRAY));
                }
                callback.setReturnValue(lines);
            }
        }
    }
}
