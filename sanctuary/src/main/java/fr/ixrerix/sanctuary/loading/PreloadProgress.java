/*
 * Tracks one shared loading state for an integrated (non-dedicated) server: its phase name and the
 * start time taken at begin. The class also records every phase name reached since that begin. The
 * lifecycle hooks from register drive the sequence: starting begins the state, started moves it to
 * "spawn", and a player join or a server stop clears it. Callers can move the phase with stage, or
 * with a phase scope that puts the earlier state back when closed. Every swap is compare-and-set
 * on an immutable State, so an update built from an outdated read is dropped rather than
 * overwriting newer state.
 */
package fr.ixrerix.sanctuary.loading;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

/**
 * Lightweight best-effort observation of the current server-owned loading scope.
 */
public final class PreloadProgress {
    /**
     * @param server server whose lifecycle owns the state
     * @param phase current coarse phase
     * @param started {@link System#nanoTime()} start time
     */
    public record State(MinecraftServer server, String phase, long started) {}

    /** Restores the previous phase when closed. */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Null means nothing is tracked; each change replaces the whole State, so readers never see a
     * half-updated server, phase and start time.
     */
    private static final AtomicReference<State> CURRENT = new AtomicReference<>();
    /**
     * Only begin empties this set, so clear leaves the names reached so far readable after loading
     * ends.
     */
    private static final Set<String> OBSERVED = ConcurrentHashMap.newKeySet();

    private PreloadProgress() {}

    public static Set<String> observedPhases() {
        // Returns a snapshot, so later additions do not show up in the caller's copy.
        return Set.copyOf(OBSERVED);
    }

    public static void begin(MinecraftServer server) {
        // Dedicated servers return before touching anything, so the state and names from any
        // earlier run stay as they were.
        if (server.isDedicatedServer()) return;
        OBSERVED.clear();
        OBSERVED.add("server");
        CURRENT.set(new State(server, "server", System.nanoTime()));
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTING.register(PreloadProgress::begin);
        ServerLifecycleEvents.SERVER_STARTED.register(server -> stage(server, "spawn"));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> clear(server));
        ServerLifecycleEvents.SERVER_STOPPED.register(PreloadProgress::clear);
    }

    public static State current() { return CURRENT.get(); }

    public static void clear(MinecraftServer server) {
        // Clears only when the tracked state belongs to this server, so a stop or join on another
        // server instance leaves its state in place.
        CURRENT.updateAndGet(state -> state == null || state.server() == server ? null : state);
    }

    public static void stage(MinecraftServer server, String phase) {
        State old = CURRENT.get();
        // The phase is recorded only if the swap wins; a change made between the read and the swap
        // makes this call a no-op. The start time is carried forward, so elapsed time still counts
        // from begin.
        if (old != null && old.server() == server && CURRENT.compareAndSet(old, new State(server, phase, old.started()))) {
            OBSERVED.add(phase);
        }
    }

    public static Scope phase(MinecraftServer server, String phase) {
        State old = CURRENT.get();
        if (old != null && old.server() == server) {
            State next = new State(server, phase, old.started());
            // Losing the race returns a do-nothing scope, so closing it cannot overwrite the state
            // that won.
            if (!CURRENT.compareAndSet(old, next)) return () -> {};
            OBSERVED.add(phase);
            // Restores only while the state is still exactly next. With A opened and then B nested
            // inside it, closing B restores A and closing A restores the original; a clear or a
            // later stage turns this close into a no-op.
            return () -> CURRENT.compareAndSet(next, old);
        }
        return () -> {};
    }
}
