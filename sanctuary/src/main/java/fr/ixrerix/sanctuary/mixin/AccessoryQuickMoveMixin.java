/*
 * Takes over shift-click moves in the player inventory menu for the accessory slots, and otherwise
 * leaves the vanilla move in place. A stack leaving an accessory slot goes to the player inventory
 * range and then the overflow range. A stack from the regular inventory or overflow goes to the
 * first free accessory slot that accepts it. Slot ranges come from the menu's
 * SanctuaryExtendedInventoryMenu accessors, and SanctuaryInventoryTransfer.move does the actual
 * merge.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.inventory.AccessorySlot;
import fr.ixrerix.sanctuary.inventory.SanctuaryExtendedInventoryMenu;
import fr.ixrerix.sanctuary.inventory.SanctuaryInventoryTransfer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(InventoryMenu.class)
abstract class AccessoryQuickMoveMixin {
  @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
  private void sanctuary$accessoryTransfer(Player player, int index, CallbackInfoReturnable<ItemStack> info) {
    var menu = (InventoryMenu) (Object) this;
    var extension = (SanctuaryExtendedInventoryMenu) this;
    int accessoryStart = extension.sanctuary$accessoryStart();
    // Any return without setting a value lets the vanilla quickMoveStack run. A negative
    // accessoryStart or an out-of-range index takes that path.
    if (accessoryStart < 0 || index < 0 || index >= menu.slots.size()) {
      return;
    }

    var source = menu.getSlot(index);
    if (!source.hasItem() || !source.mayPickup(player)) {
      return;
    }

    ItemStack stack = source.getItem();
    // The copy is taken before move runs because move works on the live stack, and the copy keeps
    // the count the caller expects back.
    ItemStack original = stack.copy();
    List<Slot> targets = new ArrayList<>();
    if (source instanceof AccessorySlot) {
      for (int slot = extension.sanctuary$playerInventoryStart(); slot < extension.sanctuary$playerInventoryEnd(); slot++) {
        targets.add(menu.getSlot(slot));
      }
      for (int slot = extension.sanctuary$overflowStart(); slot < extension.sanctuary$overflowEnd(); slot++) {
        targets.add(menu.getSlot(slot));
      }
    } else if ((index >= 9 && index < 45)
      || (index >= extension.sanctuary$overflowStart() && index < extension.sanctuary$overflowEnd())) {
      // Only the two slots from accessoryStart are checked, and the first empty one that accepts
      // the stack is used. For example, if accessoryStart is full, accessoryStart + 1 is tried.
      for (int accessory = 0; accessory < 2; accessory++) {
        var target = menu.getSlot(accessoryStart + accessory);
        if (!target.hasItem() && target.mayPlace(stack)) {
          targets.add(target);
          break;
        }
      }
      if (targets.isEmpty()) {
        return;
      }
    } else {
      return;
    }

    // When nothing could move, returning EMPTY ends the shift-click without falling back to
    // vanilla.
    if (!SanctuaryInventoryTransfer.move(stack, targets)) {
      info.setReturnValue(ItemStack.EMPTY);
      return;
    }
    // A fully moved stack clears the slot through setByPlayer, while a partial move only marks the
    // slot changed.
    if (stack.isEmpty()) {
      source.setByPlayer(ItemStack.EMPTY);
    } else {
      source.setChanged();
    }
    source.onTake(player, stack);
    info.setReturnValue(original);
  }
}
