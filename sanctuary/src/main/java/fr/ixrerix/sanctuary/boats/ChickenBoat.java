/*
 * Loads the chicken boat speeds from a JSON config at each server start, sends them to joining
 * clients that can receive the sync payload, and uses them to set a boat's vertical velocity.
 * serverSettings is reset and reloaded on each start and is read by server-side boats;
 * clientSettings is public and is read by client-side boats. floatBoat passes crew boats to
 * CrewBoat.control. Other boats need a live engine passenger and a live, non-spectating player,
 * and their vertical speed then moves toward the rise or descent target by at most one
 * acceleration step per call.
 */
package fr.ixrerix.sanctuary.boats;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;

/**
 * Engine-driven craft control: the boat rises at a configured speed while the driver jumps and
 * descends at a configured speed otherwise. Fall distance is reset for the boat and everyone aboard.
 */
public final class ChickenBoat {
    /** Ascent and descent speeds in blocks/tick, bounded against an absurd edit. */
    public record Settings(double rise, double descent, double acceleration) {
        public static final Settings DEFAULT = new Settings(0.25, 0.25, 0.06);

        /**
         * Runs on every construction, including the decode side of the Sync codec, so a NaN,
         * infinite or out-of-range value throws instead of reaching the physics; for example rise
         * 0.04 or acceleration 0.3 both fail.
         */
        public Settings {
            if (!Double.isFinite(rise)
                    || !Double.isFinite(descent)
                    || !Double.isFinite(acceleration)
                    || rise < 0.05
                    || rise > 1.00
                    || descent < 0.05
                    || descent > 1.00
                    || acceleration < 0.01
                    || acceleration > 0.25) {
                throw new IllegalArgumentException("Invalid chicken boat speeds");
            }
        }
    }

    /** Sent only to clients that registered this payload. */
    public record Sync(Settings settings) implements CustomPacketPayload {
        public static final Type<Sync> TYPE =
                new Type<>(SanctuaryMod.id("chicken_boat_settings_v1"));
        /**
         * The three doubles go on the wire in the order rise, descent, acceleration; Java
         * evaluates constructor arguments left to right, so the three reads match that order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC = StreamCodec.of(
                (buf, sync) -> {
                    buf.writeDouble(sync.settings.rise());
                    buf.writeDouble(sync.settings.descent());
                    buf.writeDouble(sync.settings.acceleration());
                },
                buf -> new Sync(new Settings(
                        buf.readDouble(), buf.readDouble(), buf.readDouble())));

        @Override
        public Type<Sync> type() {
            return TYPE;
        }
    }

    private static Settings serverSettings = Settings.DEFAULT;
    public static Settings clientSettings = Settings.DEFAULT;

    private ChickenBoat() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(Sync.TYPE, Sync.CODEC);
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // Resetting first means a failed read leaves the defaults in place rather than the
            // values from a previous server start.
            serverSettings = Settings.DEFAULT;
            try {
                // A missing file is created with the defaults.
                Path file = FabricLoader.getInstance()
                        .getConfigDir()
                        .resolve("sanctuary/chicken-boat.json");
                byte[] existing = AtomicJson.read(file, 4096);
                if (existing == null) {
                    AtomicJson.write(file, null, new Gson().toJson(serverSettings), 4096);
                } else {
                    JsonElement json = AtomicJson.parse(new String(existing, StandardCharsets.UTF_8));
                    AtomicJson.fields(json, "rise", "descent", "acceleration");
                    serverSettings = new Gson().fromJson(json, Settings.class);
                }
            } catch (Exception e) {
                // Keep gameplay available with the default settings.
                SanctuaryMod.LOGGER.error(
                        "Invalid chicken boat settings; using equal default speeds without changing the file",
                        e);
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Clients that never registered this payload get nothing and keep their own values.
            if (ServerPlayNetworking.canSend(handler.player, Sync.TYPE)) {
                ServerPlayNetworking.send(handler.player, new Sync(serverSettings));
            }
        });
    }

    /**
     * Returns null unless the boat is alive and carries at least one live passenger that
     * FlightMotors.kind recognises. Otherwise it returns the first live, non-spectating player in
     * passenger order, who need not be the first passenger.
     */
    public static Player driver(AbstractBoat boat) {
        if (!boat.isAlive()) return null;
        if (boat.getPassengers().stream()
                .noneMatch(entity -> FlightMotors.kind(entity) != null && entity.isAlive())) {
            return null;
        }
        for (Entity p : boat.getPassengers())
            if (p instanceof Player player && player.isAlive() && !player.isSpectator()) return player;
        return null;
    }

    public static void floatBoat(AbstractBoat boat) {
        // Passes the current velocity as beforeFloat, so both candidate start values are the same.
        floatBoat(boat, boat.getDeltaMovement());
    }

    public static Settings settings(AbstractBoat boat) {
        return boat.level().isClientSide() ? clientSettings : serverSettings;
    }

    public static void resetFalls(AbstractBoat boat) {
        boat.resetFallDistance();
        // Indirect passengers include riders of riders, so stacked entities are cleared as well.
        for (Entity p : boat.getIndirectPassengers()) p.resetFallDistance();
    }

    public static void floatBoat(AbstractBoat boat, Vec3 beforeFloat) {
        if (boat instanceof CrewBoat crew) {
            crew.control(beforeFloat);
            return;
        }
        Player player = driver(boat);
        if (player == null) return;
        // On the server the jump flag comes from the last input the client sent; on the client it
        // comes from the player's own jumping state.
        boolean jump = player instanceof ServerPlayer server
                ? server.getLastClientInput().jump()
                : player.isJumping();
        // When nobody is jumping on water, the boat's normal buoyancy is left alone, so descent
        // only applies in the air.
        if (!jump && boat.isInWater()) return;
        Settings settings = settings(boat);
        Vec3 v = boat.getDeltaMovement();
        double target = jump ? settings.rise() : -settings.descent();
        FlightBalance.Engines engines = FlightMotors.engines(boat);
        int load = FlightMotors.load(boat);
        // A lone chicken keeps the original small-craft feel exactly.
        boolean original = engines.count() == 1 && engines.chickens() == 1 && load <= 1;
        double start = v.y;
        double acceleration = settings.acceleration();
        if (!original) {
            FlightBalance.Profile profile = FlightBalance.profile(engines, load, 1);
            target = jump
                    ? settings.rise() * profile.rise()
                    : -settings.descent() * profile.descent();
            // A response of 0.1 keeps the configured acceleration, while 0.2 doubles it.
            acceleration *= profile.response() / 0.1;
            start = beforeFloat.y;
        }
        // Example with defaults while jumping: start 0, target 0.25, step 0.06 gives dy 0.06, then
        // 0.12 on the next tick. From 0.3 with target -0.25, the difference -0.55 is clamped, so
        // dy is 0.24.
        double dy = start + Math.clamp(target - start, -acceleration, acceleration);
        boat.setDeltaMovement(v.x, dy, v.z);
        resetFalls(boat);
    }
}
