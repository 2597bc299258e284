/*
 * Extends the player Inventory so that slot indices which extraIndex maps to zero or above are
 * served by the player's overflow container. Reads, writes and removals for those indices are
 * answered by the overflow container, and vanilla handling is skipped. Searches and emptiness
 * checks use vanilla's result first and only then look at the overflow. While capacity limits are
 * active, free-slot lookup, stacking, add and placing items back are replaced, and only unlocked
 * slots are considered. Ticking, copying, clearing and dropping also cover the overflow and, for
 * copy, clear and drop, the accessory container.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.inventory.SanctuaryInventoryCapacity;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowAccess;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowContainer;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Inventory.class)
abstract class InventoryStorageMixin {
    @Shadow public Player player;
    @Shadow public abstract ItemStack getItem(int slot);
    @Unique
    private SanctuaryOverflowContainer sanctuary$extra() {
        // Fetched from the player on every call rather than stored, so it always matches the
        // player's current container.
        return SanctuaryOverflowAccess.of(this.player);
    }
    @Inject(method = "getItem", at = @At("HEAD"), cancellable = true)
    private void sanctuary$get(int slot, CallbackInfoReturnable<ItemStack> ci) {
        // A negative index means a vanilla slot, and vanilla getItem runs as usual.
        int i = SanctuaryInventoryCapacity.extraIndex(slot);
        if (i >= 0) ci.setReturnValue(sanctuary$extra().getItem(i));
    }

    @Inject(method = "setItem", at = @At("HEAD"), cancellable = true)
    private void sanctuary$set(int slot, ItemStack stack, CallbackInfo ci) {
        int i = SanctuaryInventoryCapacity.extraIndex(slot);
        if (i >= 0) {
            // The stack is written straight into the list, so it is stored as given rather than
            // split. Cancelling keeps vanilla from also handling an index beyond its own arrays.
            sanctuary$extra().getItems().set(i, stack);
            sanctuary$extra().setChanged();
            ci.cancel();
        }
    }

    @Inject(method = "removeItem(II)Lnet/minecraft/world/item/ItemStack;", at = @At("HEAD"), cancellable = true)
    private void sanctuary$remove(int slot, int count, CallbackInfoReturnable<ItemStack> ci) {
        int i = SanctuaryInventoryCapacity.extraIndex(slot);
        if (i >= 0) ci.setReturnValue(sanctuary$extra().removeItem(i, count));
    }

    @Inject(method = "removeItemNoUpdate", at = @At("HEAD"), cancellable = true)
    private void sanctuary$removeAll(int slot, CallbackInfoReturnable<ItemStack> ci) {
        int i = SanctuaryInventoryCapacity.extraIndex(slot);
        if (i >= 0) ci.setReturnValue(sanctuary$extra().removeItemNoUpdate(i));
    }

    // Vanilla slots plus the 18 overflow slots starting at 43.
    @Inject(method = "getContainerSize", at = @At("RETURN"), cancellable = true)
    private void sanctuary$size(CallbackInfoReturnable<Integer> ci) {
        // 43 vanilla slots plus 18 gives 61. The size stays at 61 while the overflow still holds
        // items, even with capacity off, so those items stay reachable by index.
        if (SanctuaryInventoryCapacity.active(this.player) || !sanctuary$extra().isEmpty()) ci.setReturnValue(61);
    }

    @Inject(method = "getFreeSlot", at = @At("HEAD"), cancellable = true)
    private void sanctuary$free(CallbackInfoReturnable<Integer> ci) {
        if (!SanctuaryInventoryCapacity.active(this.player)) return;
        // Only unlocked vanilla slots are searched. Overflow slots are never returned here, and -1
        // tells callers nothing is free.
        for (int i = 0; i < SanctuaryInventoryCapacity.unlockedVanillaSlots(this.player); i++) {
            if (this.getItem(i).isEmpty()) {
                ci.setReturnValue(i); return;
            }
        }
        ci.setReturnValue(-1);
    }

    @Inject(method = "getSlotWithRemainingSpace", at = @At("HEAD"), cancellable = true)
    private void sanctuary$space(ItemStack offered, CallbackInfoReturnable<Integer> ci) {
        if (!SanctuaryInventoryCapacity.active(this.player)) return;
        // Priority is the selected hotbar slot, then the offhand, then the unlocked slots in
        // order.
        int selected = this.player.getInventory().getSelectedSlot();
        if (SanctuaryInventoryCapacity.hasSpace(this.getItem(selected), offered)) {
            ci.setReturnValue(selected); return;
        }
        if (SanctuaryInventoryCapacity.hasSpace(this.getItem(Inventory.SLOT_OFFHAND), offered)) {
            ci.setReturnValue(Inventory.SLOT_OFFHAND); return;
        }
        for (int i = 0; i < SanctuaryInventoryCapacity.unlockedVanillaSlots(this.player); i++) {
            if (SanctuaryInventoryCapacity.hasSpace(this.getItem(i), offered)) {
                ci.setReturnValue(i); return;
            }
        }
        ci.setReturnValue(-1);
    }

    @Inject(method = "add(ILnet/minecraft/world/item/ItemStack;)Z", at = @At("HEAD"), cancellable = true)
    private void sanctuary$add(int slot, ItemStack stack, CallbackInfoReturnable<Boolean> ci) {
        if (!SanctuaryInventoryCapacity.active(this.player)) return;
        // Slot -1 means "anywhere", so placement is handed to the capacity helper.
        if (slot == -1) {
            ci.setReturnValue(SanctuaryInventoryCapacity.insert(this.player, stack)); return;
        }
        // Locked slots turn down items outright.
        if (!SanctuaryInventoryCapacity.mayInsert(this.player, slot)) {
            ci.setReturnValue(false); return;
        }
        // Unlocked vanilla slots fall through to vanilla add. Only overflow slots are handled
        // below.
        if (SanctuaryInventoryCapacity.extraIndex(slot) < 0) return;
        ItemStack current = this.getItem(slot);
        int before = stack.getCount();
        // An empty overflow slot takes at most one max-size stack. The container index is the
        // inventory slot minus EXTRA_START, so with a start of 43, slot 45 maps to overflow index
        // 2.
        if (current.isEmpty()) sanctuary$extra().setItem(slot - SanctuaryInventoryCapacity.EXTRA_START, stack.split(stack.getMaxStackSize()));
        else if (SanctuaryInventoryCapacity.hasSpace(current, stack)) {
            int n = Math.min(stack.getCount(), current.getMaxStackSize() - current.getCount());
            current.grow(n); stack.shrink(n);
        }
        // Returns true when any items moved, even if some are left in the stack.
        ci.setReturnValue(before != stack.getCount());
    }

    @Inject(method = "placeItemBackInInventory(Lnet/minecraft/world/item/ItemStack;ZLnet/minecraft/util/Prediction;)V", at = @At("HEAD"), cancellable = true)
    private void sanctuary$return(ItemStack stack, boolean notify, Prediction prediction, CallbackInfo ci) {
        if (!SanctuaryInventoryCapacity.active(this.player)) return;
        // Whatever the capacity helper cannot place is dropped at the player. The broadcast
        // happens only when notify is set and the player is a server player.
        SanctuaryInventoryCapacity.insert(this.player, stack);
        if (!stack.isEmpty()) this.player.drop(stack.copyAndClear(), false, prediction);
        if (notify && this.player instanceof ServerPlayer) this.player.containerMenu.broadcastChanges();
        ci.cancel();
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void sanctuary$tick(CallbackInfo ci) {
        // Overflow stacks are ticked like inventory items but get a null slot.
        for (ItemStack stack : sanctuary$extra().getItems())
            if (!stack.isEmpty()) stack.inventoryTick(player.level(), player, null);
    }

    @Inject(method = "removeItem(Lnet/minecraft/world/item/ItemStack;)V", at = @At("TAIL"))
    private void sanctuary$removeReference(ItemStack stack, CallbackInfo ci) {
        // Matches by identity (==), not by contents, and clears only the first match.
        for (int i = 0; i < SanctuaryInventoryCapacity.EXTRA_SLOTS; i++) if (sanctuary$extra().getItem(i) == stack) {
            sanctuary$extra().removeItemNoUpdate(i);
            return;
        }
    }

    @Inject(method = "findSlotMatchingItem", at = @At("RETURN"), cancellable = true)
    private void sanctuary$pickSource(ItemStack target, CallbackInfoReturnable<Integer> ci) {
        // This runs only when vanilla found nothing. It returns an inventory-space index
        // (EXTRA_START + i), so getItem and setItem route back to the overflow.
        if (ci.getReturnValue() != -1) return;
        for (int i = 0; i < SanctuaryInventoryCapacity.EXTRA_SLOTS; i++) if (!sanctuary$extra().getItem(i).isEmpty() && ItemStack.isSameItemSameComponents(sanctuary$extra().getItem(i), target)) {
            ci.setReturnValue(SanctuaryInventoryCapacity.EXTRA_START + i);
            return;
        }
    }

    // Overflow or locked sources: swap into the hotbar, or only top up when the source is locked.
    @Inject(method = "pickSlot", at = @At("HEAD"), cancellable = true)
    private void sanctuary$pick(int source, CallbackInfo ci) {
        // Vanilla handles the pick when limits are off, or when the source is an unlocked vanilla
        // slot. What reaches the code below is an overflow source or a locked source.
        if (!SanctuaryInventoryCapacity.active(this.player) || SanctuaryInventoryCapacity.extraIndex(source) < 0 && SanctuaryInventoryCapacity.mayInsert(this.player, source)) return;
        Inventory inv = this.player.getInventory(); ItemStack item = this.getItem(source);
        if (item.isEmpty()) {
            ci.cancel();
            return;
        }
        int target = inv.getSuitableHotbarSlot(); ItemStack previous = this.getItem(target);
        // The hotbar and source swap when the source can accept items or the hotbar target is
        // empty. A locked source facing an occupied target only tops that target up: 60 of 64 in
        // the hotbar with 10 in the source moves 4 and leaves 6 in the source.
        if (SanctuaryInventoryCapacity.mayInsert(this.player, source) || previous.isEmpty()) {
            inv.setItem(target, item); inv.setItem(source, previous); inv.setSelectedSlot(target); inv.setChanged();
        } else if (SanctuaryInventoryCapacity.hasSpace(previous, item)) {
            int amount = Math.min(item.getCount(), previous.getMaxStackSize() - previous.getCount());
            previous.grow(amount); item.shrink(amount); inv.setSelectedSlot(target); inv.setChanged();
        }
        // Cancelled in every case, so vanilla never moves items out of a locked or overflow slot,
        // even when nothing moved.
        ci.cancel();
    }

    @Inject(method = "fillStackedContents", at = @At("TAIL"))
    private void sanctuary$crafting(StackedItemContents contents, CallbackInfo ci) { sanctuary$extra().fillStackedContents(contents); }

    @Inject(method = "findSlotMatchingCraftingIngredient", at = @At("RETURN"), cancellable = true)
    private void sanctuary$ingredient(Holder<Item> item, ItemStack existing, CallbackInfoReturnable<Integer> ci) {
        if (ci.getReturnValue() != -1) return;
        // Matches only after vanilla finds nothing. A match must be usable for crafting and, when
        // an existing stack is given, have the same item and components.
        for (int i = 0; i < SanctuaryInventoryCapacity.EXTRA_SLOTS; i++) { ItemStack s = sanctuary$extra().getItem(i); if (!s.isEmpty() && s.is(item) && Inventory.isUsableForCrafting(s) && (existing.isEmpty() || ItemStack.isSameItemSameComponents(existing, s))) { ci.setReturnValue(SanctuaryInventoryCapacity.EXTRA_START + i); return; } }
    }

    @Inject(method = "contains(Ljava/util/function/Predicate;)Z", at = @At("RETURN"), cancellable = true)
    private void sanctuary$contains(Predicate<ItemStack> test, CallbackInfoReturnable<Boolean> ci) {
        // Only turns a false into true, when any non-empty overflow stack passes the test.
        if (!ci.getReturnValue() && sanctuary$extra().getItems().stream().anyMatch(s -> !s.isEmpty() && test.test(s))) ci.setReturnValue(true);
    }

    @Inject(method = "isEmpty", at = @At("RETURN"), cancellable = true)
    private void sanctuary$empty(CallbackInfoReturnable<Boolean> ci) { if (!sanctuary$extra().isEmpty()) ci.setReturnValue(false); }

    @Inject(method = "replaceWith", at = @At("TAIL"))
    private void sanctuary$copy(Inventory other, CallbackInfo ci) { sanctuary$extra().copyFrom(SanctuaryOverflowAccess.of(other.player)); AccessoryAccess.of(this.player).copyFrom(AccessoryAccess.of(other.player)); }

    @Inject(method = "clearContent", at = @At("TAIL"))
    private void sanctuary$clear(CallbackInfo ci) { sanctuary$extra().clearContent(); AccessoryAccess.of(this.player).clearContent(); }

    @Inject(method = "dropAll", at = @At("TAIL"))
    private void sanctuary$drop(CallbackInfo ci) {
        // Drops are server-side only, so clients do not remove overflow items themselves.
        if (this.player.level().isClientSide()) return;
        for (int i = 0; i < SanctuaryInventoryCapacity.EXTRA_SLOTS; i++) { ItemStack stack = sanctuary$extra().removeItemNoUpdate(i); if (!stack.isEmpty()) player.drop(stack, true, Prediction.SERVER_ONLY); }
        AccessoryContainer equipment = AccessoryAccess.of(this.player);
        // Accessory indices 0 to 2 are emptied and dropped. setChanged follows so the container
        // records the removal.
        for (int i = 0; i < 3; i++) { ItemStack stack = equipment.removeItemNoUpdate(i); if (!stack.isEmpty()) player.drop(stack, true, Prediction.SERVER_ONLY); }
        equipment.setChanged();
    }
}
