// Stand-in for Fabric's ServerTickEvents: server and level tick events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ServerTickEvents {
    public static final Event<StartTick> START_SERVER_TICK = EventFactory.createArrayBacked(StartTick.class, listeners -> (server) -> {
            for (StartTick listener : listeners) {
                listener.onStartTick(server);
            }
        });

    public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class, listeners -> (server) -> {
            for (EndTick listener : listeners) {
                listener.onEndTick(server);
            }
        });

    public static final Event<EndLevelTick> END_LEVEL_TICK = EventFactory.createArrayBacked(EndLevelTick.class, listeners -> (level) -> {
            for (EndLevelTick listener : listeners) {
                listener.onEndTick(level);
            }
        });

    private ServerTickEvents() {
    }

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(net.minecraft.server.MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(net.minecraft.server.MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndLevelTick {
        void onEndTick(net.minecraft.server.level.ServerLevel level);
    }
}
