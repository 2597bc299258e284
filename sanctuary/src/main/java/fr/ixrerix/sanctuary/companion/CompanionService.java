/*
 * Runs the server side of companion powers: each player's record lives as a JSON string
 * attachment, and a per-player Runtime caches its parsed form alongside tick-by-tick tracking.
 * register wires network payloads, config loading at server start, a per-tick loop and join,
 * respawn, disconnect and stop handlers. Each tick compares the equipped familiar with the cached
 * one; a change cancels every companion subsystem and restarts the attunement delay, after which
 * passive reports the type. Client requests arrive as action strings and are answered with a
 * Snapshot payload that carries the record, config, remaining cooldown and attunement ticks.
 */
package fr.ixrerix.sanctuary.companion;

import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.cosmetics.FamiliarService;
import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.progression.LyingService;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.Vec3;

public final class CompanionService {
    /**
     * Persistent string attachment, also copied on death, holding the CompanionRecord JSON;
     * CompanionService reads and writes it only through runtime and save.
     */
    public static final AttachmentType<String> RECORD = AttachmentRegistry.create(
            SanctuaryMod.id("companion_powers"),
            b -> b.persistent(Codec.STRING).copyOnDeath());
    /**
     * Weak keys let entries go once a server or player object is unreachable; SERVER_STOPPED and
     * clear also remove them explicitly.
     */
    private static final Map<MinecraftServer, CompanionConfig> CONFIGS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Runtime> PLAYERS = new WeakHashMap<>();

    private CompanionService() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Reparses when nothing is cached yet or the attachment text differs from the cached raw
     * string, so an outside change to the attachment is picked up on the next call.
     */
    public static Runtime runtime(ServerPlayer p) {
        Runtime r = PLAYERS.computeIfAbsent(p, ignored -> new Runtime());
        String raw = p.getAttached(RECORD);
        // After a failed parse with unchanged text, record stays null and failed is true, so this
        // condition is false and the bad text is not parsed again every tick.
        if (r.record == null && !r.failed || !Objects.equals(r.raw, raw)) {
            try {
                r.record = CompanionRecord.parse(raw);
                r.raw = raw;
                r.failed = false;
            } catch (RuntimeException e) {
                // Logs only on the first failure; a later successful parse clears failed, so a new
                // failure would log again. The old record is kept but record() hides it while
                // failed is true.
                if (!r.failed) {
                    SanctuaryMod.LOGGER.error("Invalid familiar state for {}; preserving original data",
                            p.getUUID(), e);
                }
                r.failed = true;
                r.raw = raw;
            }
        }
        return r;
    }

    /**
     * Null means the stored text could not be parsed; null text parses to EMPTY, so a player with
     * no attachment still gets a record.
     */
    public static CompanionRecord record(ServerPlayer p) {
        Runtime r = runtime(p);
        return r.failed ? null : r.record;
    }

    public static void save(ServerPlayer p, CompanionRecord value) {
        // Refuses to write while the stored state is unparseable, so the original text is never
        // overwritten by a save.
        if (record(p) == null) {
            throw new IllegalStateException("Companion state unavailable");
        }
        String json = value.json();
        if (json.length() > CompanionRecord.MAX_JSON) {
            throw new IllegalArgumentException("Companion state exceeds bound");
        }
        p.setAttached(RECORD, json);
        // Updating raw and record together makes the next runtime call see matching text and skip
        // reparsing.
        Runtime r = runtime(p);
        r.raw = json;
        r.record = value;
    }

    /**
     * Falls back to the defaults when no config has been stored for this server yet.
     */
    public static CompanionConfig config(MinecraftServer server) {
        return CONFIGS.getOrDefault(server, CompanionConfig.DEFAULT);
    }

    public static CompanionConfig config(ServerPlayer p) {
        return config(p.level().getServer());
    }

    /**
     * Combines every precondition for using powers: a healthy progression session, progress
     * effects present, a living non-spectator player, powers enabled, a readable record and a
     * budget state.
     */
    public static boolean available(ServerPlayer p) {
        ProgressionService.Session s = ProgressionService.session(p.level().getServer());
        return s != null && s.healthy && ProgressEffects.get(p) != null && p.isAlive() && !p.isSpectator()
                && config(p).enabled() && record(p) != null && CompanionBudget.state(p) != null;
    }

    public static CompanionType equipped(ServerPlayer p) {
        ItemStack egg = AccessoryAccess.of(p).getItem(AccessoryContainer.FAMILIAR);
        if (!(egg.getItem() instanceof SpawnEggItem)) {
            return null;
        }
        return CompanionType.find(BuiltInRegistries.ENTITY_TYPE
                .getKey(SpawnEggItem.getType(egg)).toString());
    }

    /**
     * In a familiar battle, passives apply only in work mode.
     */
    public static CompanionType passive(ServerPlayer p) {
        if (!available(p)) {
            return null;
        }
        if (FamiliarBattle.active(p) && !FamiliarBattle.state(p).workMode) {
            return null;
        }
        Runtime r = runtime(p);
        CompanionType type = equipped(p);
        // The type must match the one the tick loop recorded and must have stayed equipped for
        // equipSeconds * 20 ticks; with equipSeconds 3, that is 60 ticks after equippedAt.
        return type != null && type == r.equipped && config(p).entry(type).enabled()
                && p.tickCount - r.equippedAt >= config(p).equipSeconds() * 20 ? type : null;
    }

    public static boolean has(ServerPlayer p, CompanionType type) {
        return passive(p) == type;
    }

    public static long cooldownMillis(ServerPlayer p, CompanionType type) {
        // Casting to long before multiplying avoids int overflow; 30 seconds gives 30000 ms.
        return (long) config(p).entry(type).cooldownSeconds() * 1000L;
    }

    public static void register() {
        FamiliarBattle.register();
        CompanionSlimeBlock.register();
        Objects.requireNonNull(CompanionBudget.RECORD);
        PayloadTypeRegistry.clientboundConfiguration().register(
                CompanionPayloads.CapabilityV2.TYPE, CompanionPayloads.CapabilityV2.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(
                CompanionPayloads.Capability.TYPE, CompanionPayloads.Capability.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(
                CompanionStudy.Capability.TYPE, CompanionStudy.Capability.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
                CompanionPayloads.Request.TYPE, CompanionPayloads.Request.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                CompanionPayloads.Snapshot.TYPE, CompanionPayloads.Snapshot.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                CompanionPayloads.Marker.TYPE, CompanionPayloads.Marker.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                CompanionPayloads.Menu.TYPE, CompanionPayloads.Menu.CODEC);
        // Packets arrive on the network thread, so handling is queued onto the server thread.
        ServerPlayNetworking.registerGlobalReceiver(CompanionPayloads.Request.TYPE,
                (request, ctx) -> ctx.server().execute(() -> request(ctx.player(), request)));
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            try {
                CONFIGS.put(s, CompanionConfig.load(FabricLoader.getInstance().getConfigDir()
                        .resolve("sanctuary/companion-powers.json")));
            } catch (Exception error) {
                // If loading fails, the defaults are used with the second component false, which
                // the log reports as powers disabled; the file itself is left as is.
                CompanionConfig c = CompanionConfig.DEFAULT;
                CONFIGS.put(s, new CompanionConfig(1, false, c.activeCost(), c.equipSeconds(),
                        c.pvpDamageCap(), c.species()));
                SanctuaryMod.LOGGER.error("Companion config is invalid; powers are disabled and file preserved", error);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                tick(p);
            }
            CompanionEffects.tick(s);
            CompanionActions.tick(s);
            CompanionZones.tick(s);
            CompanionFlight.tick(s);
        });
        // Copies the record, budget and study attachments from the old player object to the new
        // one when present, then drops the old Runtime. The new player starts with a fresh
        // Runtime, so attunement begins again.
        ServerPlayerEvents.AFTER_RESPAWN.register((old, p, alive) -> {
            String raw = old.getAttached(RECORD);
            if (raw != null) {
                p.setAttached(RECORD, raw);
            }
            String budget = old.getAttached(CompanionBudget.RECORD);
            if (budget != null) {
                p.setAttached(CompanionBudget.RECORD, budget);
            }
            String study = old.getAttached(CompanionStudy.RECEIPT);
            if (study != null) {
                p.setAttached(CompanionStudy.RECEIPT, study);
            }
            clear(old);
            send(p, "");
        });
        ServerPlayConnectionEvents.JOIN.register((h, s, server) -> send(h.player, ""));
        // Clearing is queued onto the server thread so it does not race with ticking.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> s.execute(() -> clear(h.player)));
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            // Removes only players belonging to the stopped server, since the maps can hold
            // entries for more than one.
            PLAYERS.keySet().removeIf(p -> p.level().getServer() == s);
            CONFIGS.remove(s);
            CompanionZones.clear(s);
            CompanionEffects.clear(s);
            CompanionActions.clear(s);
        });
        CompanionHarvest.register();
        CompanionProjectiles.register();
        CompanionWork.register();
        CompanionProduction.register();
    }

    /**
     * Order matters: the equip-change check runs first, even when powers are unavailable, because
     * current becomes null then and that counts as a change.
     */
    public static void tick(ServerPlayer p) {
        if (ProgressEffects.get(p) == null) {
            return;
        }
        Runtime r = runtime(p);
        CompanionType current = available(p) ? equipped(p) : null;
        // Any change, including unequipping or losing availability, cancels all running companion
        // work for the player, resets air credit and restarts the attunement clock at this tick.
        if (current != r.equipped) {
            CompanionProduction.interrupt(p);
            CompanionZones.cancel(p);
            CompanionFlight.cancel(p);
            CompanionEffects.removeOwner(p);
            CompanionActions.cancel(p);
            CompanionPassives.clear(p);
            CompanionWork.cancel(p);
            CompanionTrades.cancel(p);
            CompanionArrows.cancel(p);
            r.equipped = current;
            r.equippedAt = p.tickCount;
            r.airCredit = 0.0;
            send(p, "");
        }
        if (!available(p)) {
            CompanionPassives.clear(p);
            return;
        }
        // A squared distance under 0.0004 means the player moved less than 0.02 blocks since the
        // last tick, which counts as standing still.
        r.stillTicks = p.position().distanceToSqr(r.previous) < 0.0004 ? r.stillTicks + 1 : 0;
        r.crouchTicks = p.isCrouching() ? r.crouchTicks + 1 : 0;
        r.previous = p.position();
        if (p.onGround() && !CompanionEffects.suspended(p) && !CompanionPlatform.active(p)) {
            // lastGround is set only after 40 straight grounded ticks, two seconds at 20 ticks per
            // second, and not while effects are suspended or a platform is active.
            if (++r.groundTicks >= 40) {
                r.lastGround = p.position();
            }
        } else {
            r.groundTicks = 0;
        }
        CompanionBudget.tick(p);
        CompanionPassives.tick(p);
        CompanionMotionRules.tick(p);
        // Species observation and preview are sent every 10 ticks rather than every tick.
        if (p.tickCount % 10 == 0) {
            CompanionQueries.observeSpecies(p);
            CompanionPreview.send(p);
        }
        // Exact equality sends one snapshot at the tick attunement completes, so the client learns
        // it without waiting for another event.
        if (p.tickCount - r.equippedAt == config(p).equipSeconds() * 20) {
            send(p, "");
        }
    }

    public static boolean buy(ServerPlayer p) {
        if (!available(p)) {
            return false;
        }
        CompanionRecord old = record(p);
        int cost = config(p).activeCost();
        if (old.unlocked() || p.experienceLevel < cost) {
            return false;
        }
        // The purchase record is built before levels are taken, so an invalid purchase throws
        // before any experience is removed.
        CompanionRecord next = old.purchase(cost, now());
        p.giveExperienceLevels(-cost);
        save(p, next);
        ProgressionService.send(p, "");
        return true;
    }

    public static void request(ServerPlayer p, CompanionPayloads.Request request) {
        Runtime r = runtime(p);
        if (request.action().equals("activate")) {
            // Activation is rate limited to once every 5 ticks; lastRequest starts at -100 so the
            // first request passes. The limit applies before the availability check.
            if (p.tickCount - r.lastRequest < 5) {
                return;
            }
            r.lastRequest = p.tickCount;
        }
        if (!available(p)) {
            send(p, "unavailable");
            return;
        }
        // The part after "choose/" is the trade index, so "choose/3" gives 3; a non-numeric part
        // answers refused.
        if (request.action().startsWith("choose/")) {
            try {
                CompanionTrades.choose(p, Integer.parseInt(request.action().substring(7)),
                        request.selection());
            } catch (NumberFormatException ignored) {
                send(p, "refused");
            }
            return;
        }
        switch (request.action()) {
            case "refresh" -> send(p, "");
            case "buy" -> send(p, buy(p) ? "purchased" : "purchase_refused");
            case "buy_study" -> send(p, CompanionStudy.buy(p) ? "study_purchased" : "purchase_refused");
            case "consent_on", "consent_off" -> {
                save(p, record(p).consent(request.action().equals("consent_on")));
                send(p, "");
            }
            case "activate" -> {
                if (FamiliarBattle.active(p)) {
                    FamiliarBattle.send(p, FamiliarBattle.activate(p));
                } else {
                    send(p, activate(p, request.selection()));
                }
            }
            case "operator_ready" -> {
                if (!ProgressionService.canOperate(p)) {
                    send(p, "refused");
                    return;
                }
                CompanionRecord old = record(p);
                // Resets the main, heal and air cooldowns to zero while keeping purchase, consent
                // and notes.
                save(p, new CompanionRecord(1, old.unlocked(), old.paid(), old.purchasedAt(), 0L,
                        0L, 0L, old.acceptAllies(), old.notes()));
                CompanionBudget.resetForOperator(p);
                // Setting equipped to the current item and backdating equippedAt by the full delay
                // makes attunement count as complete, and keeps the next tick from seeing a change
                // and cancelling again.
                r.equipped = equipped(p);
                r.equippedAt = p.tickCount - config(p).equipSeconds() * 20;
                CompanionZones.cancel(p);
                CompanionFlight.cancel(p);
                CompanionEffects.removeOwner(p);
                CompanionActions.cancel(p);
                CompanionWork.cancel(p);
                CompanionTrades.cancel(p);
                CompanionArrows.cancel(p);
                send(p, "operator_ready_done");
            }
            default -> send(p, "refused");
        }
    }

    public static String activate(ServerPlayer p, int selection) {
        if (!available(p)) {
            return "unavailable";
        }
        // A locked record can still activate for players who pass canOperate.
        if (!record(p).unlocked() && !ProgressionService.canOperate(p)) {
            return "locked";
        }
        if (record(p).readyAt() > now()) {
            return "cooldown";
        }
        CompanionType type = passive(p);
        if (type == null) {
            // Distinguishes an empty slot from a familiar still attuning or otherwise not giving a
            // passive.
            return equipped(p) == null ? "no_familiar" : "attuning";
        }
        if (FamiliarService.active(p) == null) {
            return "no_familiar";
        }
        if (LyingService.active(p)) {
            return "stand_up";
        }
        // Selection must be -1 or 0 to 255; any other value is refused before actions are
        // prepared.
        if (selection < -1 || selection > 255) {
            return "refused";
        }
        CompanionActions.Prepared action = CompanionActions.prepare(p, type, selection);
        if (!action.success()) {
            return action.reason();
        }
        // The cooldown is saved only after the prepared action has committed; a failed preparation
        // returns its reason and sets no cooldown.
        action.commit().run();
        save(p, record(p).cooldown(now() + cooldownMillis(p, type)));
        return "activated";
    }

    public static void clear(ServerPlayer p) {
        CompanionProduction.interrupt(p);
        CompanionZones.cancel(p);
        CompanionFlight.cancel(p);
        CompanionEffects.removeOwner(p);
        CompanionActions.cancel(p);
        CompanionPassives.clear(p);
        CompanionWork.cancel(p);
        CompanionTrades.cancel(p);
        CompanionArrows.cancel(p);
        // Removing the Runtime makes the next runtime call reparse the attachment and start with
        // fresh tracking values.
        PLAYERS.remove(p);
    }

    public static void send(ServerPlayer p, String message) {
        // Nothing is sent to clients that cannot receive Snapshot or to players without progress
        // effects.
        if (!ServerPlayNetworking.canSend(p, CompanionPayloads.Snapshot.TYPE) || ProgressEffects.get(p) == null) {
            return;
        }
        Runtime r = runtime(p);
        CompanionType type = equipped(p);
        CompanionRecord record = record(p);
        String study = p.getAttached(CompanionStudy.RECEIPT);
        // A missing receipt is sent as an empty string; an empty or longer than 256 character
        // receipt is sent as "invalid".
        if (study == null) {
            study = "";
        } else if (study.isEmpty() || study.length() > 256) {
            study = "invalid";
        }
        // Remaining cooldown in milliseconds and remaining attunement ticks are both clamped at
        // zero; with the delay at 60 ticks and 20 ticks elapsed, 40 is sent. Unreadable storage
        // replaces the message with storage_invalid.
        ServerPlayNetworking.send(p, new CompanionPayloads.Snapshot(
                type == null ? "" : type.id(), record == null ? "" : record.json(), config(p).json(),
                record == null ? 0L : Math.max(0L, record.readyAt() - now()),
                Math.max(0, config(p).equipSeconds() * 20 - (p.tickCount - r.equippedAt)),
                r.failed ? "storage_invalid" : message, study));
    }

    public static void marker(ServerPlayer p, Vec3 pos, int color, int ticks, String text) {
        // Markers are sent only for finite positions within 64 blocks (squared distance 4096) and
        // lifetimes of 1 to 1200 ticks.
        if (!CompanionWorld.finite(pos) || ticks <= 0 || ticks > 1200
                || p.position().distanceToSqr(pos) > 64.0 * 64.0
                || !ServerPlayNetworking.canSend(p, CompanionPayloads.Marker.TYPE)) {
            return;
        }
        ServerPlayNetworking.send(p, new CompanionPayloads.Marker(pos.x, pos.y, pos.z, color, ticks, text));
    }

    public static Component label(String key, Object... args) {
        return Component.translatable("sanctuary.companion." + key, args);
    }

    /**
     * Per-player transient state, rebuilt whenever the player's entry is removed; raw, record and
     * failed form the parse cache used by runtime and save.
     */
    public static final class Runtime {
        public CompanionType equipped;
        public int equippedAt;
        public int lastRequest = -100;
        /**
         * Large negative starting values make tick differences against them start large.
         */
        public int lastHurt = -10_000;
        public int lastAttack = -10_000;
        public int stillTicks;
        public int crouchTicks;
        public Vec3 previous = Vec3.ZERO;
        public Vec3 lastGround;
        public int groundTicks;
        String raw;
        CompanionRecord record;
        boolean failed;
        public long nextAlert;
        public double airCredit;
    }
}
