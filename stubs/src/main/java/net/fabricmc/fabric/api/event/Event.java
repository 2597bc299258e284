// Stand-in for Fabric's Event: keeps its listeners; invoker() calls them all.
package net.fabricmc.fabric.api.event;

import java.util.List;
import net.minecraft.resources.Identifier;

public abstract class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);

    public void register(Identifier phase, T listener) {
        register(listener);
    }

    public void addPhaseOrdering(Identifier first, Identifier second) {
    }

    /** The listeners registered so far (the launcher prints them). */
    public abstract List<T> listeners();
}
