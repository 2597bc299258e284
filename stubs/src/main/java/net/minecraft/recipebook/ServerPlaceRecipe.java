// Stand-in for Minecraft's ServerPlaceRecipe: only what Sanctuary calls.
package net.minecraft.recipebook;

public class ServerPlaceRecipe {
    private net.minecraft.world.entity.player.Inventory inventory;

    private java.util.List<net.minecraft.world.inventory.Slot> slotsToClear;
}
