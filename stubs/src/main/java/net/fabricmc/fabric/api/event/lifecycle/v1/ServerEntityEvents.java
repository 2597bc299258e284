// Stand-in for Fabric's ServerEntityEvents: entity load/unload events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ServerEntityEvents {
    public static final Event<Load> ENTITY_LOAD = EventFactory.createArrayBacked(Load.class, listeners -> (entity, level) -> {
            for (Load listener : listeners) {
                listener.onLoad(entity, level);
            }
        });

    public static final Event<Unload> ENTITY_UNLOAD = EventFactory.createArrayBacked(Unload.class, listeners -> (entity, level) -> {
            for (Unload listener : listeners) {
                listener.onUnload(entity, level);
            }
        });

    private ServerEntityEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onLoad(net.minecraft.world.entity.Entity entity, net.minecraft.server.level.ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(net.minecraft.world.entity.Entity entity, net.minecraft.server.level.ServerLevel level);
    }
}
