// Stand-in for Minecraft's WorldlyContainer: only what Sanctuary calls.
package net.minecraft.world;

public interface WorldlyContainer extends Container {
    int[] getSlotsForFace(net.minecraft.core.Direction side);

    boolean canPlaceItemThroughFace(int slot, net.minecraft.world.item.ItemStack stack, net.minecraft.core.Direction side);

    boolean canTakeItemThroughFace(int slot, net.minecraft.world.item.ItemStack stack, net.minecraft.core.Direction side);
}
