// Stand-in for Minecraft's MenuScreens: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import java.util.Map;
import java.util.LinkedHashMap;

public class MenuScreens {
    /** Every menu type that got a screen, in registration order. */
    public static final Map<MenuType<?>, ScreenConstructor<?, ?>> REGISTERED = new LinkedHashMap<>();
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> { U create(T menu, Inventory inventory, Component title); }
    /**
     * A repeated type overwrites here; Minecraft throws.
     */
    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) { REGISTERED.put(type, constructor); }
}
