// Stand-in for Minecraft's SlotAccess: only what Sanctuary calls.
package net.minecraft.world.entity;

public interface SlotAccess {
    SlotAccess NULL = new SlotAccess() {
        @Override public net.minecraft.world.item.ItemStack get() { return net.minecraft.world.item.ItemStack.EMPTY; }
        @Override public boolean set(net.minecraft.world.item.ItemStack stack) { return false; }
    };
    net.minecraft.world.item.ItemStack get();
    boolean set(net.minecraft.world.item.ItemStack stack);
}
