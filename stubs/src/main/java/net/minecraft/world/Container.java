// Stand-in for Minecraft's Container: only what Sanctuary calls.
package net.minecraft.world;

/**
 * Every method has a default in this stub, so a container that overrides nothing has size 0 and
 * drops each setItem; in the game most of these are abstract.
 */
public interface Container {

    default int getContainerSize() {
        return 0;
    }

    default net.minecraft.world.item.ItemStack getItem(int slot) {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    default void setItem(int slot, net.minecraft.world.item.ItemStack stack) {
    }

    default void setChanged() {
    }

    default int getMaxStackSize() {
        return 99;
    }
    default boolean isEmpty() {
        for (int slot = 0; slot < getContainerSize(); slot++) if (!getItem(slot).isEmpty()) return false;
        return true;
    }
    default net.minecraft.world.item.ItemStack removeItem(int slot, int amount) {
        net.minecraft.world.item.ItemStack taken = getItem(slot).split(amount);
        setChanged();
        return taken;
    }
    default net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) {
        net.minecraft.world.item.ItemStack stack = getItem(slot);
        setItem(slot, net.minecraft.world.item.ItemStack.EMPTY);
        return stack;
    }
    default boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return true;
    }
    default void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) setItem(slot, net.minecraft.world.item.ItemStack.EMPTY);
    }
    default boolean canPlaceItem(int slot, net.minecraft.world.item.ItemStack stack) {
        return true;
    }
    default int getMaxStackSize(net.minecraft.world.item.ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }
}
