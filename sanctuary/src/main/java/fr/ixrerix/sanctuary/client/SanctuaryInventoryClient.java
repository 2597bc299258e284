package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.inventory.HotbarRows;
import fr.ixrerix.sanctuary.inventory.SanctuaryInventoryCapacity;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowContainer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

/**
 * Client-side view of the progressive inventory for the local player:
 * which slots are unlocked and how bank rows map to backing rows.
 */
public final class SanctuaryInventoryClient {
	/**
	 * Static helpers only; every query reads the local player at call time, so results change
	 * across world joins.
	 */
	private SanctuaryInventoryClient() {}

	public static boolean active() {
		LocalPlayer player = Minecraft.getInstance().player;
		return player != null && SanctuaryInventoryCapacity.active(player);
	}

	public static int unlockedRows() {
		LocalPlayer player = Minecraft.getInstance().player;
		// With no local player the row count falls back to 4.
		return player == null ? SanctuaryInventoryCapacity.VANILLA_ROW_COUNT : SanctuaryInventoryCapacity.unlockedRows(player);
	}

	public static int visibleRows() {
		LocalPlayer player = Minecraft.getInstance().player;
		return player == null ? SanctuaryInventoryCapacity.VANILLA_ROW_COUNT : SanctuaryInventoryCapacity.visibleRows(player);
	}

	public static boolean lockedVanillaSlot(int index) {
		LocalPlayer player = Minecraft.getInstance().player;
		// No local player means nothing is reported locked, so screens built before login show
		// every slot open.
		return player != null && !SanctuaryInventoryCapacity.isVanillaSlotUnlocked(player, index);
	}

	/** Same rule, resolved from a slot handle (player inventory or the player's overflow container). */
	public static boolean lockedSlot(Slot slot) {
		LocalPlayer player = Minecraft.getInstance().player;
		// When the progressive inventory is inactive, no slot is locked, whatever its container.
		if (player != null && active()) {
			if (slot.container == player.getInventory()) {
				return lockedVanillaSlot(slot.getContainerSlot());
			}
			// Overflow slots count as locked only in the local player's own overflow container;
			// another owner's container is never reported locked here.
			return slot.container instanceof SanctuaryOverflowContainer overflow
					&& overflow.owner() == player && !overflow.isUnlocked(slot.getContainerSlot());
		}
		return false;
	}

	/** The player-inventory header line. */
	public static Component header() {
		return Component.translatable("container.inventory");
	}

	/** Logical bank row -> backing row: logical 0 is the last row, the others shift back by one. */
	public static int bankIndex(int logicalRow, int rows) {
		// Example with rows = 5: logical 0 maps to backing 4, logical 1 to 0, logical 4 to 3.
		// Expects 0 <= logicalRow < rows.
		return logicalRow == 0 ? rows - 1 : logicalRow - 1;
	}

	/** Backing vanilla row -> physical display row for the local player. */
	public static int physicalRow(int backingRow) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Without a player the backing row is returned unchanged.
		return player == null ? backingRow : HotbarRows.physicalRow(player, backingRow);
	}
}
