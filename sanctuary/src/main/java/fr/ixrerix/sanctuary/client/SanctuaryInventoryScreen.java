/*
 * Vanilla inventory screen subclass that adds nothing and passes the player straight through.
 */
package fr.ixrerix.sanctuary.client;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.player.Player;

public final class SanctuaryInventoryScreen extends InventoryScreen {
	public SanctuaryInventoryScreen(Player player) {
		super(player);
	}
}
