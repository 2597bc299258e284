// Stand-in for the Demeure mod's DemeureService: only what Sanctuary calls.
package fr.ixrerix.demeure;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DemeureService {
    private static Predicate<ServerPlayer> eligibility = player -> true;
    private static final Map<MinecraftServer, FootprintStore> STORES = new WeakHashMap<>();

    private DemeureService() {}

    /** The host mod decides which players may hold a demeure. */
    public static void setEligibility(Predicate<ServerPlayer> predicate) {
        eligibility = predicate == null ? player -> true : predicate;
    }

    /** The service is up for a server once it holds footprint data for it. */
    public static synchronized boolean available(MinecraftServer server) {
        FootprintStore store = STORES.get(server);
        return store != null && !store.isEmpty();
    }

    /** The stored footprint of one tile, or null when none is known. */
    public static synchronized FootprintStore.View view(MinecraftServer server, FootprintStore.Key key) {
        FootprintStore store = STORES.get(server);
        return store == null ? null : store.view(key);
    }
}
