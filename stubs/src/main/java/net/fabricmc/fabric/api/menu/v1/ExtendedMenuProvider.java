// Stand-in for Fabric's ExtendedMenuProvider: only what Sanctuary calls.
package net.fabricmc.fabric.api.menu.v1;

public interface ExtendedMenuProvider<D> extends net.minecraft.world.MenuProvider {
    D getScreenOpeningData(net.minecraft.server.level.ServerPlayer player);
}
