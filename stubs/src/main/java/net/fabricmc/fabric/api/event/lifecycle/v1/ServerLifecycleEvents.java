// Stand-in for Fabric's ServerLifecycleEvents: server start/stop/reload/save events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = EventFactory.createArrayBacked(ServerStarting.class, listeners -> (server) -> {
            for (ServerStarting listener : listeners) {
                listener.onServerStarting(server);
            }
        });

    public static final Event<ServerStarted> SERVER_STARTED = EventFactory.createArrayBacked(ServerStarted.class, listeners -> (server) -> {
            for (ServerStarted listener : listeners) {
                listener.onServerStarted(server);
            }
        });

    public static final Event<ServerStopping> SERVER_STOPPING = EventFactory.createArrayBacked(ServerStopping.class, listeners -> (server) -> {
            for (ServerStopping listener : listeners) {
                listener.onServerStopping(server);
            }
        });

    public static final Event<ServerStopped> SERVER_STOPPED = EventFactory.createArrayBacked(ServerStopped.class, listeners -> (server) -> {
            for (ServerStopped listener : listeners) {
                listener.onServerStopped(server);
            }
        });

    public static final Event<EndDataPackReload> END_DATA_PACK_RELOAD = EventFactory.createArrayBacked(EndDataPackReload.class, listeners -> (server, resourceManager, success) -> {
            for (EndDataPackReload listener : listeners) {
                listener.endDataPackReload(server, resourceManager, success);
            }
        });

    public static final Event<BeforeSave> BEFORE_SAVE = EventFactory.createArrayBacked(BeforeSave.class, listeners -> (server, flush, force) -> {
            for (BeforeSave listener : listeners) {
                listener.onBeforeSave(server, flush, force);
            }
        });

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(net.minecraft.server.MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(net.minecraft.server.MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(net.minecraft.server.MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(net.minecraft.server.MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndDataPackReload {
        void endDataPackReload(net.minecraft.server.MinecraftServer server, net.minecraft.server.packs.resources.CloseableResourceManager resourceManager, boolean success);
    }

    @FunctionalInterface
    public interface BeforeSave {
        void onBeforeSave(net.minecraft.server.MinecraftServer server, boolean flush, boolean force);
    }
}
