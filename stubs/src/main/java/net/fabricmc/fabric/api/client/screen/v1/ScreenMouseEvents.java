// Stand-in for Fabric's ScreenMouseEvents: per-screen mouse events that keep their listeners.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
    private static final Map<Screen, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = new WeakHashMap<>();
    private static final Map<Screen, Event<AllowMouseScroll>> ALLOW_MOUSE_SCROLL = new WeakHashMap<>();

    private ScreenMouseEvents() {
    }

    public static synchronized Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AllowMouseClick.class, listeners -> (current, event) -> {
            for (AllowMouseClick listener : listeners) {
                if (!listener.allowMouseClick(current, event)) return false;
            }
            return true;
        }));
    }

    public static synchronized Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        return ALLOW_MOUSE_SCROLL.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AllowMouseScroll.class, listeners -> (current, x, y, h, v) -> {
            for (AllowMouseScroll listener : listeners) {
                if (!listener.allowMouseScroll(current, x, y, h, v)) return false;
            }
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
