// Stand-in for Fabric's Event: keeps its listeners; invoker() calls them all.
package net.fabricmc.fabric.api.event;

import java.util.List;

public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);

    /** The listeners registered so far (the launcher prints them). */
    public abstract List<T> listeners();
}
