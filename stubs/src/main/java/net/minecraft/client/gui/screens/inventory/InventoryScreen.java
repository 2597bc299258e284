// Stand-in for Minecraft's InventoryScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class InventoryScreen extends AbstractContainerScreen<net.minecraft.world.inventory.InventoryMenu> {
    protected float xMouse;

    protected float yMouse;
    public InventoryScreen(Player player) { super(player.inventoryMenu, player.getInventory(), net.minecraft.network.chat.Component.translatable("container.crafting")); }
    /**
     * Empty here; Minecraft draws the entity turned to face the mouse.
     */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int scale, float offset, float mouseX, float mouseY, LivingEntity entity) { }
}
