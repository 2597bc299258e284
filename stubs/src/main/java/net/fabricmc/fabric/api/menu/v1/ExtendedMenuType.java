// Stand-in for Fabric's ExtendedMenuType: only what Sanctuary calls.
package net.fabricmc.fabric.api.menu.v1;

public class ExtendedMenuType<T extends net.minecraft.world.inventory.AbstractContainerMenu, D> extends net.minecraft.world.inventory.MenuType<T> {
    private final ExtendedFactory<T, D> factory;
    private final net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, D> codec;

    public ExtendedMenuType(ExtendedFactory<T, D> factory, net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, D> codec) {
        // Plain create(id, inventory) returns null here; Fabric's type throws, as it needs opening
        // data.
        super((containerId, inventory) -> null, null);
        this.factory = factory;
        this.codec = codec;
    }

    @FunctionalInterface
    public interface ExtendedFactory<T extends net.minecraft.world.inventory.AbstractContainerMenu, D> {
        T create(int containerId, net.minecraft.world.entity.player.Inventory inventory, D data);
    }
}
