// Stand-in for Fabric's ScreenEvents: screen init events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class, listeners -> (client, screen, scaledWidth, scaledHeight) -> {
            for (AfterInit listener : listeners) {
                listener.afterInit(client, screen, scaledWidth, scaledHeight);
            }
        });

    private ScreenEvents() {
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(net.minecraft.client.Minecraft client, net.minecraft.client.gui.screens.Screen screen, int scaledWidth, int scaledHeight);
    }
}
