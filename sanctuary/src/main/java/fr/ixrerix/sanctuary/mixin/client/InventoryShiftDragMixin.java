/*
 * Adds a shift + right-button drag that quick-moves each container slot the pointer sweeps across.
 * mouseClicked arms the drag only when progression is active, the screen isn't the creative
 * screen, the player exists and isn't a spectator, the cursor is empty, and the click lands inside
 * a visible slot. Each mouseDragged then tests the segment from the previous pointer position to
 * the current one against unvisited slots, quick-moves the ones it crosses in the order they are
 * met, and consumes the event. Releasing the button, or any failed check, clears the state.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.client.GraveInventoryScreen;
import fr.ixrerix.sanctuary.client.InventoryDragPath;
import fr.ixrerix.sanctuary.client.InventoryHotbarVisual;
import fr.ixrerix.sanctuary.client.ProgressionClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
abstract class InventoryShiftDragMixin {
	@Shadow protected int leftPos;
	@Shadow protected int topPos;

	@Shadow protected abstract void slotClicked(Slot slot, int index, int button, ContainerInput type);

	@Unique private boolean sanctuary$shiftDrag;
	/**
	 * The start point of the next drag segment.
	 */
	@Unique private double sanctuary$previousX;
	@Unique private double sanctuary$previousY;
	/**
	 * Holds slot indexes, so each slot is quick-moved at most once per drag, even if the pointer
	 * passes back over it.
	 */
	@Unique private final Set<Integer> sanctuary$visited = new HashSet<>();

	@Inject(method = "mouseClicked", at = @At("HEAD"))
	private void sanctuary$beginShiftDrag(
			final MouseButtonEvent event,
			final boolean doubleClick,
			final CallbackInfoReturnable<Boolean> ci
	) {
		// Reset on every click, so no stale drag carries over.
		this.sanctuary$shiftDrag = false;
		this.sanctuary$visited.clear();
		final AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
		final Minecraft client = Minecraft.getInstance();
		if (!ProgressionClient.active() || screen instanceof CreativeModeInventoryScreen
				|| client.player == null || client.player.isSpectator()
				|| event.button() != 1 || !event.hasShiftDown()
				|| !screen.getMenu().getCarried().isEmpty()) {
			return;
		}
		for (final Slot slot : screen.getMenu().slots) {
			// The grave screen decides visibility itself; other screens treat negative coordinates
			// as hidden.
			if (!slot.isActive() || slot.isFake()
					|| (screen instanceof GraveInventoryScreen
						? !GraveInventoryScreen.visibleSlot(slot)
						: slot.x < 0 || slot.y < 0)) {
				continue;
			}
			// The hit box is measured from the slot's top-left corner, using the size that
			// InventoryHotbarVisual reports for that slot.
			if (event.x() >= this.leftPos + slot.x && event.x() < this.leftPos + slot.x + InventoryHotbarVisual.size(screen, slot)
					&& event.y() >= this.topPos + slot.y && event.y() < this.topPos + slot.y + InventoryHotbarVisual.size(screen, slot)) {
				this.sanctuary$shiftDrag = true;
				this.sanctuary$previousX = event.x();
				this.sanctuary$previousY = event.y();
				// The starting slot is marked visited but not moved here; this hook doesn't
				// cancel, so vanilla still handles the click.
				this.sanctuary$visited.add(slot.index);
				return;
			}
		}
	}

	@Inject(method = "mouseDragged", at = @At("HEAD"), cancellable = true)
	private void sanctuary$paintTransfers(
			final MouseButtonEvent event,
			final double dx,
			final double dy,
			final CallbackInfoReturnable<Boolean> ci
	) {
		if (!this.sanctuary$shiftDrag) return;
		final AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
		final Minecraft client = Minecraft.getInstance();
		// Shift is re-checked on every event through the two raw key codes, since the drag must
		// stop as soon as shift is released.
		if (event.button() != 1 || !(InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229))
				|| client.player == null || client.gui.screen() != screen
				|| !screen.getMenu().getCarried().isEmpty()) {
			this.sanctuary$shiftDrag = false;
			this.sanctuary$visited.clear();
			return;
		}

		final var crossings = new ArrayList<Slot>();
		final var times = new HashMap<Integer, Double>();
		for (final Slot slot : screen.getMenu().slots) {
			if (slot.isActive() && !slot.isFake()
					&& (screen instanceof GraveInventoryScreen ? GraveInventoryScreen.visibleSlot(slot) : slot.x >= 0 && slot.y >= 0)
					&& !this.sanctuary$visited.contains(slot.index)) {
				// A finite result is where along the segment the slot box is entered; sorting by
				// it moves the slots in the order the pointer met them.
				final double at = InventoryDragPath.entry(
						this.sanctuary$previousX, this.sanctuary$previousY,
						event.x(), event.y(),
						this.leftPos + slot.x, this.topPos + slot.y,
						InventoryHotbarVisual.size(screen, slot)
				);
				if (Double.isFinite(at)) {
					crossings.add(slot);
					times.put(slot.index, at);
				}
			}
		}
		crossings.sort(Comparator.comparingDouble(slot -> times.get(slot.index)));
		for (final Slot slot : crossings) {
			// Marked even when the slot is empty or can't be picked up, so a slot that fills later
			// in the same drag is left alone.
			this.sanctuary$visited.add(slot.index);
			if (slot.hasItem() && slot.mayPickup(client.player)) {
				// Button 0 with QUICK_MOVE is the shift-click transfer.
				this.slotClicked(slot, slot.index, 0, ContainerInput.QUICK_MOVE);
			}
		}
		// The next segment starts here, whether or not anything was crossed.
		this.sanctuary$previousX = event.x();
		this.sanctuary$previousY = event.y();
		// Returning true consumes the drag, so vanilla's drag handling doesn't run.
		ci.setReturnValue(true);
	}

	@Inject(method = "mouseReleased", at = @At("HEAD"))
	private void sanctuary$endShiftDrag(final MouseButtonEvent event, final CallbackInfoReturnable<Boolean> ci) {
		this.sanctuary$shiftDrag = false;
		this.sanctuary$visited.clear();
	}
}
