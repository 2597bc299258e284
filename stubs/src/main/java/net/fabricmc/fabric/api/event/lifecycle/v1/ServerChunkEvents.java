// Stand-in for Fabric's ServerChunkEvents: chunk load/unload events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ServerChunkEvents {
    public static final Event<Load> CHUNK_LOAD = EventFactory.createArrayBacked(Load.class, listeners -> (level, chunk, generated) -> {
            for (Load listener : listeners) {
                listener.onChunkLoad(level, chunk, generated);
            }
        });

    private ServerChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.chunk.LevelChunk chunk, boolean generated);
    }
}
