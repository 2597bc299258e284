/*
 * Extends container menus that show a player's inventory with extra slots. When the standard
 * player slots are added, their index range and the Inventory are recorded. When a slot listener
 * is attached and SanctuaryInventoryCapacity reports the player active, off-screen overflow slots
 * are appended, plus three accessory slots in the player's own inventory menu. Shift-moves into
 * the player range are then redirected so the overflow slots are tried after the normal ones.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.inventory.AccessorySlot;
import fr.ixrerix.sanctuary.inventory.SanctuaryExtendedInventoryMenu;
import fr.ixrerix.sanctuary.inventory.SanctuaryInventoryCapacity;
import fr.ixrerix.sanctuary.inventory.SanctuaryInventoryTransfer;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowAccess;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowContainer;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowSlot;

import java.util.ArrayList;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerMenu.class)
abstract class InventoryContainerMenuMixin implements SanctuaryExtendedInventoryMenu {
    @Shadow @Final public NonNullList<Slot> slots;
    @Shadow protected abstract Slot addSlot(Slot slot);
    /**
     * Ranges are start-inclusive and end-exclusive; -1 means not recorded or not added yet.
     */
    @Unique private int sanctuary$playerInventoryStart = -1;
    @Unique private int sanctuary$playerInventoryEnd = -1;
    @Unique private int sanctuary$overflowStart = -1;
    @Unique private int sanctuary$overflowEnd = -1;
    @Unique private int sanctuary$accessoryStart = -1;
    /**
     * Kept from recording until the extra slots are added; once set, it stops later standard-slot
     * calls from overwriting the first recorded range.
     */
    @Unique private Inventory sanctuary$pendingInventory;

    @Inject(method = "addStandardInventorySlots", at = @At("RETURN"))
    private void sanctuary$appendStandardOverflow(Container container, int x, int y, CallbackInfo ci) {
        if (!(container instanceof Inventory inventory) || sanctuary$pendingInventory != null) return;
        // Vanilla has just appended the player slots, so they are the last 36: a chest menu with
        // 27 chest slots ends at 63 and records 27 to 63.
        int playerEnd = slots.size();
        // The standard player inventory block is 36 slots (27 main + 9 hotbar)
        int playerStart = playerEnd - Inventory.INVENTORY_SIZE;
        sanctuary$recordPlayerInventory(inventory, playerStart, playerEnd);
    }

    @Inject(method = "addSlotListener", at = @At("HEAD"))
    private void sanctuary$ensureBeforeMenuSynchronization(ContainerListener listener, CallbackInfo ci) {
        // Adding the slots here means they already exist when the new listener receives the menu's
        // full contents.
        sanctuary$ensureExtendedInventory();
    }

    @Inject(method = "moveItemStackTo", at = @At("HEAD"), cancellable = true)
    private void sanctuary$extendVanillaPlayerTarget(ItemStack stack, int startIndex, int endIndex,
                                                     boolean reverseDirection,
                                                     CallbackInfoReturnable<Boolean> cir) {
        // Leaves the move to vanilla unless the extra slots exist and SanctuaryInventoryTransfer
        // judges that this move targets the player range.
        if (!sanctuary$hasExtendedInventory() || !SanctuaryInventoryTransfer.shouldAppendOverflow(
                startIndex, endIndex, sanctuary$playerInventoryStart,
                sanctuary$playerInventoryEnd, sanctuary$overflowEnd)) return;
        // The requested span is cut at the end of the player slots: a move from 27 to 72, with
        // player slots 27 to 63, scans only 27 to 62 natively.
        int nativeEnd = endIndex >= sanctuary$playerInventoryEnd ? sanctuary$playerInventoryEnd : endIndex;
        ArrayList<Slot> targets = new ArrayList<>();
        if (reverseDirection) {
            for (int i = nativeEnd - 1; i >= startIndex; i--) targets.add(slots.get(i));
        } else {
            for (int i = startIndex; i < nativeEnd; i++) targets.add(slots.get(i));
        }
        // Overflow slots always come last and in forward order, whatever reverseDirection is, so
        // they are tried after every native slot.
        for (int i = sanctuary$overflowStart; i < sanctuary$overflowEnd; i++) targets.add(slots.get(i));
        // The vanilla move is skipped; the transfer result becomes the return value.
        cir.setReturnValue(SanctuaryInventoryTransfer.move(stack, targets));
    }

    @Override
    public void sanctuary$ensureExtendedInventory() {
        // Does nothing until a player inventory has been recorded and the capacity check passes
        // for that player.
        if (sanctuary$pendingInventory == null
                || !SanctuaryInventoryCapacity.active(sanctuary$pendingInventory.player)) return;
        if (!sanctuary$hasExtendedInventory()) {
            SanctuaryOverflowContainer overflow =
                    SanctuaryOverflowAccess.of(sanctuary$pendingInventory.player);
            sanctuary$overflowStart = slots.size();
            // Overflow slots are placed off-screen
            for (int slot = 0; slot < overflow.getContainerSize(); slot++) {
                addSlot(new SanctuaryOverflowSlot(overflow, slot, -10_000, -10_000));
            }
            sanctuary$overflowEnd = slots.size();
        }
        // Accessory slots go only into the player's own inventory menu, and only once; when
        // overflow is added in the same call, they directly follow it.
        if ((Object) this instanceof InventoryMenu && sanctuary$accessoryStart < 0) {
            AccessoryContainer equipment = AccessoryAccess.of(sanctuary$pendingInventory.player);
            sanctuary$accessoryStart = slots.size();
            for (int i = 0; i < 3; i++) addSlot(new AccessorySlot(equipment, i));
        }
    }

    @Override public int sanctuary$accessoryStart() { return sanctuary$accessoryStart; }
    @Override public int sanctuary$playerInventoryStart() { return sanctuary$playerInventoryStart; }
    @Override public int sanctuary$playerInventoryEnd() { return sanctuary$playerInventoryEnd; }
    @Override public int sanctuary$overflowStart() { return sanctuary$overflowStart; }
    @Override public int sanctuary$overflowEnd() { return sanctuary$overflowEnd; }

    @Override
    public void sanctuary$recordPlayerInventory(Inventory inventory,
                                               int playerInventoryStart,
                                               int playerInventoryEnd) {
        // Overwrites any earlier record without checking the range against the slot list.
        sanctuary$pendingInventory = inventory;
        sanctuary$playerInventoryStart = playerInventoryStart;
        sanctuary$playerInventoryEnd = playerInventoryEnd;
    }

}
