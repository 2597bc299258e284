// Stand-in for Minecraft's FurnaceResultSlot: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class FurnaceResultSlot extends Slot {
    /**
     * Unlike the game's furnace result slot, this one accepts placed items.
     */
    public FurnaceResultSlot(net.minecraft.world.entity.player.Player player, net.minecraft.world.Container container, int slot, int x, int y) {
        super(container, slot, x, y);
    }
}
