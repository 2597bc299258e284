// Stand-in for Minecraft's MenuType: only what Sanctuary calls.
package net.minecraft.world.inventory;

/**
 * Only stores both arguments; unlike the game's MenuType, it cannot create menus.
 */
public class MenuType<T extends AbstractContainerMenu> {
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, net.minecraft.world.entity.player.Inventory inventory);
    }

    private final MenuSupplier<T> constructor;
    private final net.minecraft.world.flag.FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, net.minecraft.world.flag.FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }
}
