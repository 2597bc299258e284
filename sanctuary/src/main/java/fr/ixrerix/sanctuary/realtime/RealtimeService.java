package fr.ixrerix.sanctuary.realtime;

import fr.ixrerix.sanctuary.progression.SanctuaryGameplay;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.PackedClockStates;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.Level;

/**
 * Drives the overworld clock from the real sun of the server's time zone (see {@link SolarTime}):
 * the clock follows sunrise, noon and sunset of the civil date, sleeping never skips the night,
 * phantoms stay away and /time cannot move the clock. The world file keeps its own time.
 */
public final class RealtimeService {
    public static final ResourceKey<WorldClock> OVERWORLD = ResourceKey.create(Registries.WORLD_CLOCK,
            Identifier.withDefaultNamespace("overworld"));
    /**
     * There is an entry only for a supported server, between SERVER_STARTED and SERVER_STOPPED.
     * Its presence alone decides what tick, forSave, forNetwork, active and managed do.
     */
    private static final Map<MinecraftServer, State> STATES = new ConcurrentHashMap<>();

    private static final class State {
        final ZoneId zone;
        final SolarReference region;
        final SolarTime solar;
        final Holder<WorldClock> clock;
        /** The clock state as it was before real time took over; saves keep writing it. */
        final PackedClockStates nativeState;
        /**
         * Set only while forNetwork rebuilds a packet. It guards against re-entry, not against
         * other threads.
         */
        boolean syncing;

        State(ZoneId zone, Holder<WorldClock> clock, PackedClockStates nativeState) {
            this.zone = zone;
            this.region = SolarReference.of(zone);
            this.solar = new SolarTime(zone, region);
            this.clock = clock;
            this.nativeState = nativeState;
        }
    }

    private RealtimeService() {}

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // An unsupported server never gets a state, so every hook returns its input unchanged
            // and /time stays free.
            if (!SanctuaryGameplay.supported(server)) return;
            var clocks = server.clockManager();
            // The native state is packed before the service is published, so this pack is vanilla's.
            var state = new State(ZoneId.systemDefault(),
                    server.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(OVERWORLD),
                    clocks.packState());
            STATES.put(server, state);
            // Applied at once, so the clock already follows the sun before the first tick.
            apply(server, state);
        });
        // Once the entry is removed, forSave writes the given pack again.
        ServerLifecycleEvents.SERVER_STOPPED.register(STATES::remove);
    }

    /** Called after vanilla advanced its clocks: the managed clock is put back on the sun. */
    public static void tick(MinecraftServer server) {
        State state = STATES.get(server);
        if (state != null) apply(server, state);
    }

    private static void apply(MinecraftServer server, State state) {
        SolarTime.Sample sample;
        // Every sample of this state's SolarTime is taken while holding its lock.
        synchronized (state.solar) {
            sample = state.solar.sample(Instant.now());
        }
        // Day N of the civil calendar spans N*24000 ticks; the phase may run a little below 0 or
        // above 24000 near midnight, which keeps the total continuous across the date change.
        long ticks = sample.date().toEpochDay() * 24000L + Math.round(sample.phase());
        var clocks = server.clockManager();
        // Both the total and the rate are overwritten on every call, which discards vanilla's own
        // advance since the last call. Example: epoch day 20000 with phase 6000.4 gives
        // 480,006,000 ticks.
        clocks.setTotalTicks(state.clock, ticks);
        clocks.setRate(state.clock, sample.rate());
    }

    /** Saves keep the world's own clock state, so real time never leaks into the level file. */
    public static PackedClockStates forSave(MinecraftServer server, PackedClockStates packed) {
        State state = STATES.get(server);
        // nativeState is captured once at start, so clock changes made while the service runs are
        // never saved.
        return state == null ? packed : state.nativeState;
    }

    /** A full sync is rebuilt from the sun of this instant. */
    public static ClientboundSetTimePacket forNetwork(MinecraftServer server, ClientboundSetTimePacket packet) {
        State state = STATES.get(server);
        // The guard stops the rebuilt packet from coming back through this hook.
        if (state == null || state.syncing) return packet;
        state.syncing = true;
        try {
            apply(server, state);
            return server.clockManager().createFullSyncPacket();
        } finally {
            state.syncing = false;
        }
    }

    /** Real time drives the overworld of a server where Sanctuary gameplay is on. */
    public static boolean active(ServerLevel level) {
        // Only the overworld dimension counts; other levels of a managed server keep vanilla time.
        return STATES.containsKey(level.getServer()) && Level.OVERWORLD.equals(level.dimension());
    }

    /** Whether /time must leave this clock alone. */
    public static boolean managed(MinecraftServer server, Holder<WorldClock> clock) {
        return STATES.containsKey(server) && clock.is(OVERWORLD);
    }

    public static Component label(String key) {
        return Component.translatable("sanctuary.realtime." + key);
    }

    /** The civil date and time of the server's zone. */
    public static ZonedDateTime civilTime(MinecraftServer server) {
        // A null or unmanaged server falls back to the system default zone.
        State state = server == null ? null : STATES.get(server);
        return ZonedDateTime.now(state == null ? ZoneId.systemDefault() : state.zone);
    }

    public static boolean southernHemisphere(MinecraftServer server) {
        State state = server == null ? null : STATES.get(server);
        // This uses the same fallback as civilTime, so the answer is defined even before start or
        // after stop.
        return (state == null ? SolarReference.of(ZoneId.systemDefault()) : state.region).southern();
    }
}
