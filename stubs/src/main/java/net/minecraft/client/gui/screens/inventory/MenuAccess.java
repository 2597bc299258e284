// Stand-in for the host's MenuAccess: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public interface MenuAccess<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
    T getMenu();
}
