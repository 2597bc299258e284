// Stand-in for Fabric's ScreenKeyboardEvents: per-screen key events that keep their listeners.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public final class ScreenKeyboardEvents {
    private static final Map<Screen, Event<AllowKeyPress>> ALLOW_KEY_PRESS = new WeakHashMap<>();
    private static final Map<Screen, Event<AfterKeyRelease>> AFTER_KEY_RELEASE = new WeakHashMap<>();

    private ScreenKeyboardEvents() {
    }

    public static synchronized Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ALLOW_KEY_PRESS.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AllowKeyPress.class, listeners -> (current, event) -> {
            for (AllowKeyPress listener : listeners) {
                if (!listener.allowKeyPress(current, event)) return false;
            }
            return true;
        }));
    }

    public static synchronized Event<AfterKeyRelease> afterKeyRelease(Screen screen) {
        return AFTER_KEY_RELEASE.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AfterKeyRelease.class, listeners -> (current, event) -> {
            for (AfterKeyRelease listener : listeners) {
                listener.afterKeyRelease(current, event);
            }
        }));
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent event);
    }

    @FunctionalInterface
    public interface AfterKeyRelease {
        void afterKeyRelease(Screen screen, KeyEvent event);
    }
}
