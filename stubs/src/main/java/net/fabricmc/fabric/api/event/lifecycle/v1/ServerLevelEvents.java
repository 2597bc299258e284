// Stand-in for Fabric's ServerLevelEvents: level load/unload events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ServerLevelEvents {
    public static final Event<Load> LOAD = EventFactory.createArrayBacked(Load.class, listeners -> (server, level) -> {
            for (Load listener : listeners) {
                listener.onLevelLoad(server, level);
            }
        });

    public static final Event<Unload> UNLOAD = EventFactory.createArrayBacked(Unload.class, listeners -> (server, level) -> {
            for (Unload listener : listeners) {
                listener.onLevelUnload(server, level);
            }
        });

    private ServerLevelEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onLevelLoad(net.minecraft.server.MinecraftServer server, net.minecraft.server.level.ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onLevelUnload(net.minecraft.server.MinecraftServer server, net.minecraft.server.level.ServerLevel level);
    }
}
