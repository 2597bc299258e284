/*
 * Runs real-time daily weather for the overworld. Each server gets a Session that pairs the loaded
 * config with its on-disk journal; reload creates it at startup or on command, and it is dropped
 * when the server stops. Once a second, tick rolls the journal to the current civil date, forces
 * native rain and thunder to match the stored kind, and pushes a WeatherPayload to clients only
 * when it differs from the last one sent. Commands switch between real-time and vanilla mode, pick
 * a kind for today, and print status or a seven-day forecast. A failure while ticking marks the
 * session unhealthy, which turns the cycle off until the next reload.
 */
package fr.ixrerix.sanctuary.weather;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.operator.OperatorService;
import fr.ixrerix.sanctuary.progression.SanctuaryGameplay;
import fr.ixrerix.sanctuary.realtime.RealtimeService;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.LevelResource;

/** Owns the gated daily cycle, persistent overrides, command mode and native integration. */
public final class WeatherService {
    public static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("sanctuary/weather.json");
    /**
     * One session per running server. No entry means the cycle was never loaded or failed to load,
     * and commands report that as inactive.
     */
    private static final Map<MinecraftServer, Session> SESSIONS = new ConcurrentHashMap<>();

    public static final class Session {
        private final WeatherConfig config;
        private final WeatherStore store;
        /**
         * Cleared by tick on a failure and never set back here. Only reload replaces the session
         * with a healthy one.
         */
        private boolean healthy = true;
        /**
         * Last payload broadcast, compared in sync by record equality. It is null on a new
         * session, so that session's first sync always broadcasts.
         */
        private WeatherPayload sent;

        private Session(WeatherConfig config, WeatherStore store) {
            this.config = config;
            this.store = store;
        }

        public boolean active() {
            // Active only while the session is healthy, the config is enabled and the journal is
            // in real-time mode. If any of these is false, weather is left to the native cycle.
            return healthy && config.enabled() && store.state().realtime();
        }

        public WeatherStore.State state() {
            return store.state();
        }
    }

    private WeatherService() {}

    public static Session session(MinecraftServer server) {
        return SESSIONS.get(server);
    }

    public static boolean active(ServerLevel level) {
        Session s = session(level.getServer());
        // Only the overworld is driven, and only when that level can have weather.
        return s != null
                && s.active()
                && level == level.getServer().overworld()
                && level.canHaveWeather();
    }

    private static boolean supported(MinecraftServer s) {
        return SanctuaryGameplay.supported(s);
    }

    public static void register() {
        SnowAccumulation.register();
        PayloadTypeRegistry.clientboundPlay().register(WeatherPayload.TYPE, WeatherPayload.CODEC);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            Session s = session(server);
            // Joining players get the current payload even when the cycle is inactive, because the
            // payload carries the active flag.
            if (s != null && ServerPlayNetworking.canSend(handler.player, WeatherPayload.TYPE)) {
                ServerPlayNetworking.send(handler.player, payload(s));
            }
        });
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            if (supported(s)) {
                // A failed start is logged and leaves no session, so the commands report the cycle
                // as inactive.
                try {
                    reload(s);
                } catch (Exception e) {
                    SanctuaryMod.LOGGER.error(
                            "Daily weather initialization refused; existing data preserved", e);
                }
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(SESSIONS::remove);

        CommandRegistrationCallback.EVENT.register((dispatcher, context, environment) -> {
            LiteralArgumentBuilder<CommandSourceStack> weather = Commands
                    .literal("weather")
                    .executes(c -> status(c.getSource()))
                    .then(Commands.literal("forecast").executes(c -> forecast(c.getSource())))
                    .then(Commands.literal("realtime")
                            .requires(OperatorService::canCommand)
                            .executes(c -> change(c.getSource(), true)))
                    .then(Commands.literal("vanilla")
                            .requires(OperatorService::canCommand)
                            .executes(c -> change(c.getSource(), false)))
                    .then(Commands.literal("reload")
                            .requires(OperatorService::canCommand)
                            .executes(c -> {
                                try {
                                    reload(c.getSource().getServer());
                                    return status(c.getSource());
                                } catch (Exception e) {
                                    c.getSource().sendFailure(label("invalid"));
                                    SanctuaryMod.LOGGER.error("Daily weather reload refused", e);
                                    return 0;
                                }
                            }));
            // Every kind becomes an operator-only subcommand of /sanctuary weather.
            for (DailyWeather.Kind kind : DailyWeather.Kind.values()) weather.then(choice(kind));
            dispatcher.register(Commands.literal("sanctuary").then(weather));
            // Registering a second literal named weather merges its children into the native
            // weather command tree, adding five of the kinds next to it.
            LiteralArgumentBuilder<CommandSourceStack> nativeWeather = Commands.literal("weather");
            for (DailyWeather.Kind kind : List.of(
                    DailyWeather.Kind.OVERCAST,
                    DailyWeather.Kind.FOG,
                    DailyWeather.Kind.SHOWERS,
                    DailyWeather.Kind.SNOW,
                    DailyWeather.Kind.SNOW_SHOWERS)) {
                nativeWeather.then(choice(kind));
            }
            dispatcher.register(nativeWeather);
        });
    }

    /**
     * Builds a fresh session from the config file and the world's journal at
     * data/sanctuary-weather.json. A new journal is seeded with today's date, the config's enabled
     * flag as its mode, and today's forecast. A failure throws before the stored session is
     * replaced.
     */
    public static void reload(MinecraftServer server) throws Exception {
        if (!supported(server)) return;
        WeatherConfig config = WeatherConfig.load(CONFIG);
        Session previous = session(server);
        WeatherStore store = new WeatherStore(
                server.getWorldPath(LevelResource.ROOT).resolve("data/sanctuary-weather.json"),
                RealtimeService.civilTime(server).toLocalDate(),
                config.enabled(),
                forecast(server, RealtimeService.civilTime(server).toLocalDate(), config));
        Session next = new Session(config, store);
        // A journal from an earlier day is rolled to today before the new session is used.
        if (next.active()) prepare(server, next);
        // Native clear, rain and thunder timers are zeroed whenever the old or the new session is
        // active, which covers a switch in either direction. When neither is active, the native
        // timers are kept.
        if ((previous != null && previous.active()) || next.active()) nativeDurations(server.overworld());
        // The new session replaces the old one before weather is applied. Its empty sent field
        // makes the following sync reach every player.
        SESSIONS.put(server, next);
        if (next.active()) apply(server.overworld(), next);
        sync(server, next);
    }

    /**
     * Returns false when there is no session, when it is unhealthy, or when real-time is requested
     * while the config disables it. Returns true without writing when both the effective mode and
     * the stored mode already match.
     */
    public static boolean setMode(MinecraftServer server, boolean realtime) throws Exception {
        Session s = session(server);
        if (s == null || !s.healthy || (realtime && !s.config.enabled())) return false;
        if (s.active() == realtime && s.store.state().realtime() == realtime) return true;
        // Rolling the date first means a switch to real-time applies today's weather rather than a
        // stale day's.
        if (realtime) prepare(server, s);
        s.store.mode(realtime);
        nativeDurations(server.overworld());
        if (realtime) apply(server.overworld(), s);
        sync(server, s);
        return true;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> choice(DailyWeather.Kind kind) {
        return Commands.literal(kind.key())
                .requires(OperatorService::canCommand)
                .executes(c -> select(c.getSource(), kind));
    }

    /**
     * The choice is written as today's weather and forces real-time mode, so it also turns the
     * cycle on from vanilla mode. The journal replaces it with a forecast once the date changes.
     */
    private static int select(CommandSourceStack source, DailyWeather.Kind kind) {
        MinecraftServer server = source.getServer();
        Session s = session(server);
        // Selections are refused unless the daily cycle is loaded, healthy and enabled.
        if (s == null || !s.healthy || !s.config.enabled()) {
            source.sendFailure(label("inactive"));
            return 0;
        }
        try {
            ZonedDateTime now = RealtimeService.civilTime(server);
            s.store.select(now.toLocalDate(), kind);
            nativeDurations(server.overworld());
            apply(server.overworld(), s);
            sync(server, s);
            source.sendSuccess(
                    () -> label("selected", label(kind.key()), now.toLocalDate().toString(), now.getZone().getId()),
                    true);
            return 1;
        } catch (Exception e) {
            source.sendFailure(label("invalid"));
            SanctuaryMod.LOGGER.error("Daily weather selection refused; journal preserved", e);
            return 0;
        }
    }

    /** Whether the daily weather is active in this level and is a snowy kind. */
    public static boolean snow(ServerLevel level) {
        Session s = session(level.getServer());
        // active(level) is checked first and returns false for a null session, so s is never
        // dereferenced when it is absent.
        return active(level) && s.state().weather().snow();
    }

    public static SeasonalWeather.Season season(MinecraftServer server) {
        ZonedDateTime now = RealtimeService.civilTime(server);
        return SeasonalWeather.day(now.toLocalDate(), now.getZone(), RealtimeService.southernHemisphere(server));
    }

    /**
     * Uses the overworld seed together with the server's civil time zone and hemisphere setting.
     */
    private static DailyWeather.Kind forecast(MinecraftServer server, LocalDate day, WeatherConfig c) {
        return SeasonalWeather.forecast(
                server.overworld().getSeed(), day, RealtimeService.civilTime(server).getZone(),
                RealtimeService.southernHemisphere(server), c);
    }

    private static int forecast(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        Session s = session(server);
        if (s == null || !s.active()) {
            source.sendFailure(label("inactive"));
            return 0;
        }
        ZonedDateTime now = RealtimeService.civilTime(server);
        // Covers seven days starting today. A day equal to the journal's date shows the stored
        // kind, which may be an operator selection; other days show the computed forecast.
        for (int i = 0; i < 7; i++) {
            LocalDate day = now.toLocalDate().plusDays(i);
            DailyWeather.Kind kind = s.state().date() == day.toEpochDay()
                    ? s.state().weather()
                    : forecast(server, day, s.config);
            SeasonalWeather.Season season = SeasonalWeather.day(day, now.getZone(),
                    RealtimeService.southernHemisphere(server));
            source.sendSuccess(
                    () -> label(
                            "forecast_day",
                            day.toString(),
                            label("season." + season.key()),
                            label(kind.key())),
                    false);
        }
        // The command result is the number of lines sent.
        return 7;
    }

    private static void prepare(MinecraftServer server, Session s) throws Exception {
        s.store.refresh(RealtimeService.civilTime(server).toLocalDate(),
                forecast(server, RealtimeService.civilTime(server).toLocalDate(), s.config));
    }

    public static void tick(ServerLevel level) {
        // Runs only on server ticks divisible by 20, which is once a second at the standard 20
        // ticks per second.
        if (!active(level) || level.getServer().getTickCount() % 20 != 0) return;
        Session s = session(level.getServer());
        try {
            prepare(level.getServer(), s);
            apply(level, s);
            sync(level.getServer(), s);
        } catch (Exception e) {
            // The session stays in SESSIONS but is marked unhealthy, which makes active false
            // everywhere. Native timers are then reset and clients are sent the inactive state.
            s.healthy = false;
            nativeDurations(level);
            sync(level.getServer(), s);
            SanctuaryMod.LOGGER.error(
                    "Daily weather stopped; journal preserved and vanilla cycle resumed", e);
        }
    }

    private static void apply(ServerLevel level, Session s) {
        WeatherData data = level.getWeatherData();
        DailyWeather.Kind kind = s.store.state().weather();
        // Rain depends on the kind, the seed and the current civil time, while thunder depends
        // only on the kind.
        boolean rain = DailyWeather.raining(kind, level.getSeed(), RealtimeService.civilTime(level.getServer()));
        // Flags are written only when they differ from the level's current state.
        if (data.isRaining() != rain) data.setRaining(rain);
        if (data.isThundering() != kind.thundering()) data.setThundering(kind.thundering());
    }

    private static void nativeDurations(ServerLevel level) {
        WeatherData d = level.getWeatherData();
        d.setClearWeatherTime(0);
        d.setRainTime(0);
        d.setThunderTime(0);
    }

    private static WeatherPayload payload(Session s) {
        return new WeatherPayload(s.active(), s.state().weather());
    }

    private static void sync(MinecraftServer server, Session s) {
        WeatherPayload payload = payload(s);
        // Tick calls this every second, so a payload equal to the last one sent is not broadcast
        // again.
        if (payload.equals(s.sent)) return;
        s.sent = payload;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Players whose client cannot receive this channel are skipped.
            if (ServerPlayNetworking.canSend(p, WeatherPayload.TYPE)) {
                ServerPlayNetworking.send(p, payload);
            }
        }
    }

    private static int change(CommandSourceStack source, boolean realtime) {
        try {
            // A false result covers a missing, unhealthy or config-disabled session, and all of
            // these are reported as inactive.
            if (!setMode(source.getServer(), realtime)) {
                source.sendFailure(label("inactive"));
                return 0;
            }
            return status(source);
        } catch (Exception e) {
            source.sendFailure(label("invalid"));
            SanctuaryMod.LOGGER.error("Daily weather mode change refused", e);
            return 0;
        }
    }

    /**
     * A missing session returns 0 with success output, and an unhealthy one returns 0 with failure
     * output. When active, the same refresh, apply and sync as a tick run first, so the reported
     * weather and date are current.
     */
    private static int status(CommandSourceStack source) {
        Session s = session(source.getServer());
        if (s == null) {
            source.sendSuccess(() -> label("inactive"), false);
            return 0;
        }
        if (!s.healthy) {
            source.sendFailure(label("invalid"));
            return 0;
        }
        if (s.active()) {
            try {
                prepare(source.getServer(), s);
                apply(source.getServer().overworld(), s);
                sync(source.getServer(), s);
            } catch (Exception e) {
                source.sendFailure(label("invalid"));
                return 0;
            }
            source.sendSuccess(
                    () -> label(
                            "status",
                            label(s.state().weather().key()),
                            LocalDate.ofEpochDay(s.state().date()).toString(),
                            RealtimeService.civilTime(source.getServer())
                                    .getZone()
                                    .getId()),
                    false);
        } else {
            source.sendSuccess(() -> label("vanilla"), false);
        }
        return 1;
    }

    /**
     * Every message uses a translation key under sanctuary.weather., with the arguments passed
     * through.
     */
    public static Component label(String key, Object... args) {
        return Component.translatable("sanctuary.weather." + key, args);
    }

}
