// Stand-in for Fabric's ClientChunkEvents: client chunk load/unload events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ClientChunkEvents {
    public static final Event<Unload> CHUNK_UNLOAD = EventFactory.createArrayBacked(Unload.class, listeners -> (level, chunk) -> {
            for (Unload listener : listeners) {
                listener.onChunkUnload(level, chunk);
            }
        });

    private ClientChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.world.level.chunk.LevelChunk chunk);
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.world.level.chunk.LevelChunk chunk);
    }
}
