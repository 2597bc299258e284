/*
 * Replaces the recipe book's check of whether the crafting grid can be cleared into the inventory
 * when capacity limits are active. It works on copies of the offhand, the unlocked main slots and
 * the unlocked slots 43 to 60. Each grid stack is placed into these in turn, and the check fails
 * as soon as one stack does not fit.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.inventory.SanctuaryInventoryCapacity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.recipebook.ServerPlaceRecipe;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlaceRecipe.class)
abstract class InventoryRecipePlacementMixin {
    @Shadow @Final private Inventory inventory;
    @Shadow @Final private List<Slot> slotsToClear;

    // Simulates returning the grid contents into the unlocked main and overflow slots.
    @Inject(method = "testClearGrid", at = @At("HEAD"), cancellable = true)
    private void sanctuary$clearCapacity(CallbackInfoReturnable<Boolean> ci) {
        // When capacity limits are off, vanilla's own check runs.
        if (!SanctuaryInventoryCapacity.active(inventory.player)) {
            return;
        }
        List<ItemStack> storage = new ArrayList<>();
        // Only copies are collected, so the simulation never changes the real inventory. Space
        // used by an earlier grid slot stays used for the later ones.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) if (SanctuaryInventoryCapacity.mayInsert(inventory.player, i)) storage.add(inventory.getItem(i).copy());
        for (int i = 43; i < 61; i++) if (SanctuaryInventoryCapacity.mayInsert(inventory.player, i)) storage.add(inventory.getItem(i).copy());
        // The offhand copy is only ever topped up. It is not in the storage list, so it can never
        // take a stack into an empty slot.
        ItemStack offhand = inventory.getItem(Inventory.SLOT_OFFHAND).copy();
        for (Slot input : slotsToClear) {
            ItemStack offered = input.getItem().copy();
            merge(offhand, offered);
            // Order matters: offhand first, then partial stacks, then empty slots. For example,
            // with 60 of 64 stone stored and 10 offered, the merge moves 4 and leaves 6 for an
            // empty slot.
            for (ItemStack stored : storage) merge(stored, offered);
            // Each empty slot takes at most one full stack, using split, and the loop stops once
            // the offered stack is used up.
            for (int i = 0; i < storage.size() && !offered.isEmpty(); i++) if (storage.get(i).isEmpty()) storage.set(i, offered.split(offered.getMaxStackSize()));
            if (!offered.isEmpty()) {
                ci.setReturnValue(false);
                return;
            }
        }
        ci.setReturnValue(true);
    }
    /**
     * Moves as many items as the stored stack has room for, up to its max size, and changes both
     * copies in place. Empty or incompatible pairs are left alone.
     */
    private static void merge(ItemStack stored, ItemStack offered) {
        if (offered.isEmpty() || !SanctuaryInventoryCapacity.hasSpace(stored, offered)) return;
        int amount = Math.min(offered.getCount(), stored.getMaxStackSize() - stored.getCount());
        stored.grow(amount);
        offered.shrink(amount);
    }
}
