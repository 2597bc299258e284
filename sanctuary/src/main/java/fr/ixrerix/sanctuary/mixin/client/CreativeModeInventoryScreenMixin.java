/*
 * Adapts the creative inventory screen to a menu that may hold more slots than vanilla's 46. Slot
 * counting in selectTab and slotClicked is capped at 46. After a tab is selected, locked and empty
 * inventory slots are moved off screen. When the Sanctuary inventory is active, init adds a button
 * that opens SanctuaryInventoryScreen.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.SanctuaryInventoryClient;
import fr.ixrerix.sanctuary.client.SanctuaryInventoryScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreativeModeInventoryScreen.class)
abstract class CreativeModeInventoryScreenMixin extends Screen {
    /**
     * The cap applied to the size() calls in selectTab and slotClicked, so slots from index 46
     * onward are left out of them.
     */
    @Unique
    private static final int VANILLA_CREATIVE_MENU_SLOT_COUNT = 46;

    /**
     * Off-screen coordinate used for both x and y of hidden slots.
     */
    @Unique
    private static final int HIDDEN_SLOT = -10000;

    /**
     * Required by the Screen superclass; a mixin class is never constructed itself.
     */
    protected CreativeModeInventoryScreenMixin() {
        super(Component.empty());
    }

    /**
     * Every NonNullList.size() call in selectTab returns at most 46, so a list of 50 slots reports
     * 46.
     */
    @Redirect(
            method = "selectTab",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/core/NonNullList;size()I"))
    private int sanctuary$excludeOverflowFromCreativeTab(NonNullList<?> slots) {
        return Math.min(slots.size(), VANILLA_CREATIVE_MENU_SLOT_COUNT);
    }

    /**
     * Applies the same cap in slotClicked, so any size() call there sees at most 46 slots.
     */
    @Redirect(
            method = "slotClicked",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/core/NonNullList;size()I"))
    private int sanctuary$excludeOverflowFromCreativeTrash(NonNullList<?> slots) {
        return Math.min(slots.size(), VANILLA_CREATIVE_MENU_SLOT_COUNT);
    }

    /**
     * After vanilla repopulates the tab slots, moves the empty wrappers of locked inventory slots out of view.
     */
    @Inject(method = "selectTab", at = @At("TAIL"))
    private void sanctuary$hideLockedCreativeRows(CreativeModeTab tab, CallbackInfo ci) {
        CreativeModeInventoryScreen screen = (CreativeModeInventoryScreen) (Object) this;
        // Only creative slot wrappers that target an Inventory slot are checked. A slot is hidden
        // only when SanctuaryInventoryClient reports its container index as locked and it holds no
        // item, so a locked slot that still holds an item stays visible.
        for (Slot slot : screen.getMenu().slots) {
            if (slot instanceof CreativeSlotWrapperAccessor wrapper) {
                Slot target = wrapper.sanctuary$targetSlot();
                if (target.container instanceof Inventory
                        && SanctuaryInventoryClient.lockedVanillaSlot(target.getContainerSlot())
                        && !target.hasItem()) {
                    SlotPositionAccessor position = (SlotPositionAccessor) slot;
                    position.sanctuary$setX(HIDDEN_SLOT);
                    position.sanctuary$setY(HIDDEN_SLOT);
                }
            }
        }
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void sanctuary$openPersonalInventory(CallbackInfo ci) {
        // Without the Sanctuary inventory, the creative screen gets no extra button.
        if (!SanctuaryInventoryClient.active()) {
            return;
        }
        // The button is 98 wide and 20 high, 6 pixels from the top, with its right edge 6 pixels
        // from the screen's right edge (width - 104 + 98).
        addRenderableWidget(Button.builder(
                        Component.translatable("container.inventory"),
                        b -> minecraft.gui.setScreen(new SanctuaryInventoryScreen(minecraft.player)))
                .bounds(width - 104, 6, 98, 20).build());
    }
}
