/*
 * Changes quick-move (shift-click) in many vanilla menus so that a slot in the overflow range is
 * handled like a player inventory slot. The index argument of quickMoveStack is swapped at its
 * first Slot.hasItem call. From then on, vanilla's index checks send overflow slots down the
 * player-inventory path instead of treating them as container slots.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.inventory.SanctuaryExtendedInventoryMenu;

import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.AbstractMountInventoryMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CrafterMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.StonecutterMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin({
		BeaconMenu.class, HopperMenu.class, ShulkerBoxMenu.class, AbstractMountInventoryMenu.class, DispenserMenu.class,
		CraftingMenu.class, GrindstoneMenu.class, InventoryMenu.class, CartographyTableMenu.class, CrafterMenu.class,
		MerchantMenu.class, BrewingStandMenu.class, ItemCombinerMenu.class, AbstractFurnaceMenu.class, StonecutterMenu.class,
		EnchantmentMenu.class, ChestMenu.class, LoomMenu.class
})
abstract class InventoryQuickMoveSourceMixin {
	// Overflow slots take the same quick-move branch as the player inventory.
	@ModifyVariable(method = "quickMoveStack", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/inventory/Slot;hasItem()Z", ordinal = 0), argsOnly = true, ordinal = 0)
	private int sanctuary$storageBranch(int index) {
		// The cast assumes every targeted menu also implements SanctuaryExtendedInventoryMenu. Any
		// menu that does not would throw ClassCastException here.
		SanctuaryExtendedInventoryMenu extended = (SanctuaryExtendedInventoryMenu) this;
		// Overflow bounds are half-open, [start, end). For example, with a range of 46 to 64 and
		// index 50, the index becomes the player-inventory start; index 64 or any non-overflow
		// index passes through unchanged. The change applies only from the first hasItem call
		// onward, so earlier reads of index see the real value.
		return extended.sanctuary$hasExtendedInventory() && index >= extended.sanctuary$overflowStart() && index < extended.sanctuary$overflowEnd() ? extended.sanctuary$playerInventoryStart() : index;
	}
}
