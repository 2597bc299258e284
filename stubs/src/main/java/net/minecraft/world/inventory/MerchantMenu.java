// Stand-in for Minecraft's MerchantMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

/**
 * Abstract here; the game's MerchantMenu is a concrete class.
 */
public abstract class MerchantMenu extends AbstractContainerMenu {
    protected MerchantMenu(int containerId) { super(null, containerId); }
}
