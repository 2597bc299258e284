/*
 * Runs the sanctuary progression feature on the server. At server start, `start` loads JSON
 * configs and world data into one Session per server. During the configuration phase, each
 * connecting client must declare every required payload capability. A HelloTask then holds new
 * players until they have picked a colour, bio and starter companion and watched the intro. In
 * play, each player's progress record is restored from a persistent attachment, client buy,
 * refund, refresh and sit actions are applied, and snapshots are sent back. SESSIONS, PENDING and
 * LAST_ACTION are the shared state, and `register` must run before a server starts so that the
 * payload types and event hooks exist.
 */
package fr.ixrerix.sanctuary.progression;

import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.building.BuildingManager;
import fr.ixrerix.sanctuary.companion.CompanionPayloads;
import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionStudy;
import fr.ixrerix.sanctuary.cosmetics.AccessoryService;
import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticPayloads;
import fr.ixrerix.sanctuary.cycle.CycleConfig;
import fr.ixrerix.sanctuary.cycle.CyclePayloads;
import fr.ixrerix.sanctuary.cycle.CycleService;
import fr.ixrerix.sanctuary.cycle.CycleStore;
import fr.ixrerix.sanctuary.cycle.InhabitantNames;
import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.familiar.FamiliarNetwork;
import fr.ixrerix.sanctuary.food.FoodKnowledgeService;
import fr.ixrerix.sanctuary.inventory.HotbarPayloads;
import fr.ixrerix.sanctuary.inventory.HotbarService;
import fr.ixrerix.sanctuary.inventory.InventorySortPayloads;
import fr.ixrerix.sanctuary.inventory.InventorySortService;
import fr.ixrerix.sanctuary.mining.MiningManager;
import fr.ixrerix.sanctuary.mixin.ProgressionConfigurationAccess;
import fr.ixrerix.sanctuary.operator.OperatorService;
import fr.ixrerix.sanctuary.recipes.RecipePayloads;
import fr.ixrerix.sanctuary.tutorial.TutorialConfig;
import fr.ixrerix.sanctuary.tutorial.TutorialPayloads;
import fr.ixrerix.sanctuary.tutorial.TutorialService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProgressionService {
    private static final Logger LOG = LoggerFactory.getLogger("Sanctuary/Progression");
    /**
     * Progress record kept as a JSON string, persisted through Codec.STRING and marked
     * copyOnDeath; the respawn hook below also copies it explicitly from the old player to the new
     * one.
     */
    public static final AttachmentType<String> RECORD = AttachmentRegistry.create(SanctuaryMod.id("progression"),
            builder -> builder.persistent(Codec.STRING).copyOnDeath());
    /**
     * At most one Session per running server. There is no entry when SanctuaryGameplay rejects the
     * server or an existing world has not opted in, and that turns every hook here into a no-op.
     * An entry with healthy false means loading or saving failed, and joins are refused.
     */
    private static final Map<MinecraftServer, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Configuration tasks waiting for a client reply, keyed by the connection handler. Entries are
     * added in HelloTask.start, and removed by finish, by configuration disconnect or when the
     * server stops.
     */
    private static final Map<ServerConfigurationPacketListenerImpl, HelloTask> PENDING = new ConcurrentHashMap<>();
    /**
     * Server tick at which a throttled action (refresh or sit) was last accepted for each player.
     * Keys are weakly held, so discarded player objects do not keep entries alive.
     */
    private static final Map<ServerPlayer, Integer> LAST_ACTION = new WeakHashMap<>();
    private static final Gson JSON = new Gson();
    /**
     * Directory holding progression.json, mob-names.json, cycle-factions.json and tutorial.json.
     */
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("sanctuary");

    private ProgressionService() {
    }

    /**
     * Returns null when progression is inactive for this server; callers treat null as "feature
     * off".
     */
    public static Session session(MinecraftServer server) {
        return SESSIONS.get(server);
    }

    public static void register() {
        // Reading the static field forces StarterCompanions to initialize here, and fails fast if
        // RECEIPT is null.
        Objects.requireNonNull(StarterCompanions.RECEIPT);
        // Payload types must be registered for the phase they travel in: configuration types are
        // used by HelloTask and the capability checks, and play types are used after join.
        PayloadTypeRegistry.clientboundConfiguration().register(StarterPayloads.Welcome.TYPE, StarterPayloads.Welcome.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(StarterPayloads.Create.TYPE, StarterPayloads.Create.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(StarterPayloads.NamedCreate.TYPE, StarterPayloads.NamedCreate.CODEC);
        SanctuarySitting.register();
        HotbarService.register();
        InventorySortService.register();
        CycleService.register();
        TutorialService.register();
        LyingService.register();
        PayloadTypeRegistry.clientboundConfiguration().register(ProgressionPayloads.SwimmingCapability.TYPE, ProgressionPayloads.SwimmingCapability.CODEC);
        MiningManager.register();
        BuildingManager.register();
        PayloadTypeRegistry.clientboundConfiguration().register(ProgressionPayloads.InventoryLayout.TYPE, ProgressionPayloads.InventoryLayout.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(ProgressionPayloads.Hello.TYPE, ProgressionPayloads.Hello.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(ProgressionPayloads.Create.TYPE, ProgressionPayloads.Create.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(ProgressionPayloads.Intro.TYPE, ProgressionPayloads.Intro.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(ProgressionPayloads.IntroFinished.TYPE, ProgressionPayloads.IntroFinished.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ProgressionPayloads.IntroPreview.TYPE, ProgressionPayloads.IntroPreview.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ProgressionPayloads.Snapshot.TYPE, ProgressionPayloads.Snapshot.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ProgressionPayloads.Names.TYPE, ProgressionPayloads.Names.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ProgressionPayloads.Action.TYPE, ProgressionPayloads.Action.CODEC);

        // A session is built once the server has fully started, because `start` reads the
        // overworld seed and the world path.
        ServerLifecycleEvents.SERVER_STARTED.register(ProgressionService::start);
        // Clears every piece of shared state tied to this server so that a later server in the
        // same process starts fresh.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SESSIONS.remove(server);
            PENDING.entrySet().removeIf(e -> e.getValue().server == server);
            LAST_ACTION.clear();
        });
        // Does nothing when no session exists. Otherwise each required capability is probed in a
        // fixed order, and the first missing one disconnects the client with its own translation
        // key. canSend is true only if the client declared it can receive that payload type. A
        // HelloTask is queued only when all checks pass.
        ServerConfigurationConnectionEvents.CONFIGURE.register((handler, server) -> {
            if (session(server) == null) return;
            if (!ServerConfigurationNetworking.canSend(handler, ProgressionPayloads.Hello.TYPE)) {
                handler.disconnect(label("client_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, ProgressionPayloads.InventoryLayout.TYPE)) {
                handler.disconnect(label("inventory_version_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, CyclePayloads.Capability.TYPE)
                    || !ServerConfigurationNetworking.canSend(handler, CyclePayloads.FoundingCapability.TYPE)
                    || !ServerConfigurationNetworking.canSend(handler, CyclePayloads.PairFoundingCapability.TYPE)) {
                handler.disconnect(CycleService.label("version_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, HotbarPayloads.Capability.TYPE)) {
                handler.disconnect(label("controls_version_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, InventorySortPayloads.Capability.TYPE)) {
                handler.disconnect(label("sorting_version_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, TutorialPayloads.Capability.TYPE)) {
                handler.disconnect(TutorialService.label("version_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, ProgressionPayloads.SwimmingCapability.TYPE)) {
                handler.disconnect(label("swimming_version_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, AccessoryService.Capability.TYPE)) {
                handler.disconnect(label("accessories_version_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, CompanionPayloads.CapabilityV2.TYPE)) {
                handler.disconnect(CompanionService.label("version_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, CompanionStudy.Capability.TYPE)) {
                handler.disconnect(CompanionService.label("interactions_version_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, FamiliarNetwork.Capability.TYPE)) {
                handler.disconnect(FamiliarBattle.label("version_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, HeadCosmeticPayloads.Capability.TYPE)) {
                handler.disconnect(net.minecraft.network.chat.Component.translatable("sanctuary.cosmetic.version_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, RecipePayloads.Capability.TYPE)) {
                handler.disconnect(net.minecraft.network.chat.Component.translatable("sanctuary.recipes.version_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, FoodKnowledgeService.Capability.TYPE)) {
                handler.disconnect(net.minecraft.network.chat.Component.translatable("sanctuary.food_knowledge.version_required"));
            } else if (!ServerConfigurationNetworking.canSend(handler, StarterPayloads.Welcome.TYPE)) {
                handler.disconnect(net.minecraft.network.chat.Component.translatable("sanctuary.starter.version_required"));
            } else {
                handler.addTask(new HelloTask(handler, server));
            }
        });
        // Drops the waiting task so a configuration connection that closes mid-flow leaves no
        // stale PENDING entry.
        ServerConfigurationConnectionEvents.DISCONNECT.register((handler, server) -> PENDING.remove(handler));
        // Each receiver hops to the server thread before touching PENDING or task state, so
        // HelloTask methods run on the server thread only. Packets from a handler with no pending
        // task are ignored.
        ServerConfigurationNetworking.registerGlobalReceiver(ProgressionPayloads.Create.TYPE, (payload, context) ->
                context.server().execute(() -> {
                    HelloTask task = PENDING.get(context.packetListener());
                    if (task != null) task.create(payload);
                }));
        ServerConfigurationNetworking.registerGlobalReceiver(StarterPayloads.Create.TYPE, (payload, context) ->
                context.server().execute(() -> {
                    HelloTask task = PENDING.get(context.packetListener());
                    if (task != null) task.createWithStarter(payload);
                }));
        ServerConfigurationNetworking.registerGlobalReceiver(StarterPayloads.NamedCreate.TYPE, (payload, context) ->
                context.server().execute(() -> {
                    HelloTask task = PENDING.get(context.packetListener());
                    // The named variant is reduced to a plain starter Create with the same bio,
                    // colour and mob, plus the chosen companion name.
                    if (task != null) task.createWithStarter(new StarterPayloads.Create(payload.bio(), payload.color(), payload.mob()), payload.name());
                }));
        ServerConfigurationNetworking.registerGlobalReceiver(ProgressionPayloads.IntroFinished.TYPE, (payload, context) ->
                context.server().execute(() -> {
                    HelloTask task = PENDING.get(context.packetListener());
                    // Accepted only after beginIntro has sent the intro, so an early or
                    // unsolicited IntroFinished cannot skip the starter or bio steps.
                    if (task != null && task.awaitingIntro) task.finish();
                }));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> join(handler.player));
        // Removes sitting state, applied progress effects and the throttle entry for the leaving
        // player.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SanctuarySitting.remove(handler.player);
            ProgressEffects.clear(handler.player);
            LAST_ACTION.remove(handler.player);
        });
        // Copies the progression and tutorial records from the old player object onto the
        // respawned one, then clears the old object's effects and throttle entry. restore then
        // re-applies effects and sends a fresh snapshot.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            String earned = oldPlayer.getAttached(RECORD);
            if (earned != null) newPlayer.setAttached(RECORD, earned);
            String tutorial = oldPlayer.getAttached(TutorialService.RECORD);
            if (tutorial != null) newPlayer.setAttached(TutorialService.RECORD, tutorial);
            ProgressEffects.clear(oldPlayer);
            LAST_ACTION.remove(oldPlayer);
            if (session(newPlayer.level().getServer()) != null) restore(newPlayer);
        });
        // Actions are executed on the server thread because they modify experience, attachments
        // and the inventory menu.
        ServerPlayNetworking.registerGlobalReceiver(ProgressionPayloads.Action.TYPE, (payload, context) ->
                context.server().execute(() -> action(context.player(), payload)));
        // /sanctuary intro replays the intro on the client; it returns 0 without sending anything
        // when the client cannot receive the preview payload.
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> dispatcher.register(Commands.literal("sanctuary")
                .then(Commands.literal("intro").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    if (!ServerPlayNetworking.canSend(player, ProgressionPayloads.IntroPreview.TYPE)) return 0;
                    ServerPlayNetworking.send(player, new ProgressionPayloads.IntroPreview());
                    return 1;
                }))));
        // /sanctuary names reload, gated by OperatorService::canCommand, replaces session.names
        // only when the file parses. It then resends names to every online player. On any error,
        // the previous configuration stays in place and the command reports failure.
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> dispatcher.register(
                Commands.literal("sanctuary").then(Commands.literal("names").requires(OperatorService::canCommand).then(Commands.literal("reload").executes(context -> {
                    Session session = session(context.getSource().getServer());
                    if (session == null) {
                        context.getSource().sendFailure(label("inactive"));
                        return 0;
                    }
                    try {
                        MobNamesConfig names = MobNamesConfig.load(CONFIG.resolve("mob-names.json"));
                        session.names = names;
                        for (ServerPlayer player : context.getSource().getServer().getPlayerList().getPlayers()) sendNames(player, session);
                        context.getSource().sendSuccess(() -> label("names_reloaded"), true);
                        return 1;
                    } catch (Exception error) {
                        LOG.error("Mob name reload refused; keeping the last valid configuration", error);
                        context.getSource().sendFailure(label("config_invalid"));
                        return 0;
                    }
                })))));
    }

    /**
     * Builds the server's Session from the configs and world data files. If any step throws, a
     * failed session is stored instead so that connecting players are refused rather than run
     * without data.
     */
    private static void start(MinecraftServer server) {
        if (!SanctuaryGameplay.supported(server)) return;
        try {
            ProgressionConfig config = ProgressionConfig.load(CONFIG.resolve("progression.json"));
            MobNamesConfig names = MobNamesConfig.load(CONFIG.resolve("mob-names.json"));
            Path world = server.getWorldPath(LevelResource.ROOT);
            Path file = world.resolve("data/sanctuary-inhabitants.json");
            // Guard for worlds that already have players but no inhabitant file: unless
            // enableExistingWorlds is set, no session is stored at all, so the feature stays off
            // instead of demanding setup from old players.
            if (java.nio.file.Files.notExists(file) && !config.enableExistingWorlds() && hasExistingPlayers(world)) {
                LOG.info("Existing Sanctuary world: progression stays inactive until enableExistingWorlds is explicitly enabled");
                return;
            }
            InhabitantStore inhabitants = new InhabitantStore(file, server.overworld().getSeed(), config.initialColors());
            inhabitants.available();
            inhabitants.save();
            Session session = new Session(inhabitants, config, names);
            session.starters = new StarterCompanions.Store(world.resolve("data/sanctuary-starters.json"), server.overworld().getSeed());
            session.cycleConfig = CycleConfig.load(CONFIG.resolve("cycle-factions.json"));
            session.tutorialConfig = TutorialConfig.load(CONFIG.resolve("tutorial.json"));
            session.cycles = new CycleStore(world.resolve("data/sanctuary-cycle-factions.json"), server.overworld().getSeed());
            // Every cycle journal event must name an existing inhabitant as actor, and a non-empty
            // target must also be one. A malformed target UUID throws from UUID.fromString, which
            // the catch below handles the same way as a missing inhabitant.
            for (CycleStore.Event event : session.cycles.events()) {
                if (inhabitants.get(event.actor()) == null || (!event.target().isEmpty()
                        && inhabitants.get(UUID.fromString(event.target())) == null)) throw new IOException("Cycle journal references a missing inhabitant");
            }
            SESSIONS.put(server, session);
        } catch (Exception error) {
            LOG.error("Sanctuary progression cannot load; joins will be refused. Original files are preserved.", error);
            // The failed session has null inhabitants and default configs. Every path that reads
            // inhabitants checks healthy first, so this null is never dereferenced by the shown
            // code.
            Session failed = new Session(null, ProgressionConfig.DEFAULT, MobNamesConfig.DEFAULT);
            failed.healthy = false;
            SESSIONS.put(server, failed);
        }
    }

    /**
     * True when the world's playerdata directory exists and contains at least one ".dat" file; a
     * missing directory counts as no players. The listing stream is closed by try-with-resources.
     */
    private static boolean hasExistingPlayers(Path world) throws IOException {
        Path directory = world.resolve("playerdata");
        if (!java.nio.file.Files.isDirectory(directory)) return false;
        try (Stream<Path> files = java.nio.file.Files.list(directory)) {
            return files.anyMatch(p -> p.getFileName().toString().endsWith(".dat"));
        }
    }

    /**
     * Runs after configuration. A player without an inhabitant entry should not reach this point,
     * because HelloTask creates one, so such a player is disconnected. Then come restore, names,
     * starter delivery and the first-arrival broadcast. A persistence failure here marks the whole
     * session unhealthy, so later joins, purchases and snapshots are refused.
     */
    private static void join(ServerPlayer player) {
        Session session = session(player.level().getServer());
        if (session == null) return;
        if (!session.healthy || session.inhabitants.get(player.getUUID()) == null) {
            player.connection.disconnect(label("storage_invalid"));
            return;
        }
        // restore has already disconnected the player when it returns false.
        if (!restore(player)) return;
        sendNames(player, session);
        try {
            StarterCompanions.deliver(player, session.starters);
            // Arrival is recorded only after restore succeeded; the broadcast is sent only when
            // arrive reports a change.
            if (session.inhabitants.arrive(player.getUUID())) {
                player.level().getServer().getPlayerList().broadcastSystemMessage(
                        Component.literal("helloworld ").append(player.getDisplayName()), false
                );
            }
        } catch (Exception error) {
            session.healthy = false;
            LOG.error("Could not persist first arrival", error);
            player.connection.disconnect(label("storage_invalid"));
        }
    }

    /**
     * Parses the attached record, or uses INITIAL when none exists, and lets CycleService adjust
     * it. The attachment is rewritten only when the JSON changed; a null raw value never equals
     * the JSON, so a first join always stores the record. Effects, waypoint colour, snapshot and
     * names follow. Any exception disconnects the player and returns false.
     */
    private static boolean restore(ServerPlayer player) {
        try {
            String raw = player.getAttached(RECORD);
            ProgressRecord record = raw == null ? ProgressRecord.INITIAL : ProgressRecord.parse(raw);
            record = CycleService.reconcile(player, record);
            if (!record.json().equals(raw)) player.setAttached(RECORD, record.json());
            TutorialService.initialize(player);
            ProgressEffects.apply(player, record);
            Integer color = color(player);
            if (color != null) {
                // OR-ing in 0xff000000 forces full alpha onto the stored RGB value, so colour
                // 0x3366CC becomes 0xFF3366CC.
                player.waypointIcon().color = Optional.of(0xff000000 | color);
                player.level().getWaypointManager().remakeConnections(player);
            }
            send(player, "");
            InhabitantNames.synchronize(player.level().getServer());
            return true;
        } catch (Exception error) {
            LOG.error("Refusing invalid progression for {}", player.getUUID(), error);
            player.connection.disconnect(label("storage_invalid"));
            return false;
        }
    }

    /**
     * Buys target for its configured cost in experience levels. Every listed check must pass, and
     * the revision must equal the record's current revision so that a request built from an
     * outdated snapshot is refused. Levels are deducted before the new record is stored and
     * applied.
     */
    public static boolean purchase(ServerPlayer player, String target, int revision) {
        Session session = session(player.level().getServer());
        ProgressRecord progress = ProgressEffects.get(player);
        if (session == null || !session.healthy || progress == null
                || !player.isAlive() || player.isSpectator()
                || progress.revision() != revision) return false;
        int cost = progress.cost(target, session.config);
        // A negative cost means the target cannot be bought from this record; canRecord false
        // means the record has no room for another entry.
        if (cost < 0 || player.experienceLevel < cost || !progress.canRecord()) return false;
        // The record's cycle must match the prestige of the player's cycle account, so a record
        // out of step with the cycle store cannot be changed.
        if (session.cycles != null && progress.cycle() != session.cycles.account(player.getUUID()).prestige()) return false;
        ProgressRecord next = progress.buy(target, cost);
        player.giveExperienceLevels(-cost);
        player.setAttached(RECORD, next.json());
        ProgressEffects.apply(player, next);
        return true;
    }

    public static boolean canOperate(ServerPlayer player) {
        return OperatorService.allowed(player);
    }

    /**
     * Removes target and returns its refund in experience levels. Only operators may do this, with
     * the same revision and cycle checks as purchase.
     */
    public static boolean refund(ServerPlayer player, String target, int revision) {
        Session session = session(player.level().getServer());
        ProgressRecord progress = ProgressEffects.get(player);
        if (session == null || !session.healthy || progress == null || !player.isAlive()
                || player.isSpectator() || !canOperate(player)
                || progress.revision() != revision || !progress.canRemove()) return false;
        if (session.cycles != null && progress.cycle() != session.cycles.account(player.getUUID()).prestige()) return false;
        int refund = progress.refund(target);
        // Overflow guard: with 2147483640 levels and a refund of 10, the sum would pass
        // Integer.MAX_VALUE, so the refund is refused.
        if (refund < 0 || player.experienceLevel > Integer.MAX_VALUE - refund) return false;
        ProgressRecord next = progress.remove(target);
        // Any mining or building in progress is interrupted before the record changes.
        MiningManager.interrupt(player);
        BuildingManager.interrupt(player);
        player.giveExperienceLevels(refund);
        player.setAttached(RECORD, next.json());
        ProgressEffects.apply(player, next);
        return true;
    }

    /**
     * Dispatches a client action by its target string: "sit", "refresh", a "remove_" prefix for
     * refunds, and any other value as a purchase. Each handled action answers with a snapshot
     * whose message key tells the client the outcome.
     */
    private static void action(ServerPlayer player, ProgressionPayloads.Action action) {
        Session session = session(player.level().getServer());
        if (session == null || !session.healthy || ProgressEffects.get(player) == null) return;
        int tick = player.level().getServer().getTickCount();
        // Refresh and sit share one timestamp and need at least 5 ticks between accepted requests.
        // The -100 default lets the first request pass. With an accept at tick 200, a request at
        // 203 is dropped (3 < 5) and one at 205 is accepted.
        if (action.target().equals("refresh") || action.target().equals("sit")) {
            if (tick - LAST_ACTION.getOrDefault(player, -100) < 5) return;
            LAST_ACTION.put(player, tick);
        }
        if (action.target().equals("sit")) {
            SanctuarySitting.request(player);
            return;
        }
        if (action.target().equals("refresh")) {
            send(player, "");
            return;
        }
        if (action.target().startsWith("remove_")) {
            // "remove_swim" would ask for a refund of "swim".
            boolean removed = refund(player, action.target().substring("remove_".length()), action.revision());
            send(player, removed ? "refunded" : "refund_refused");
            return;
        }
        // Checked here, ahead of purchase, which also tests canRecord, so the client receives the
        // specific history_full message instead of a generic refusal.
        if (!ProgressEffects.get(player).canRecord()) {
            send(player, "history_full");
            return;
        }
        boolean bought = purchase(player, action.target(), action.revision());
        send(player, bought ? "purchased" : "purchase_refused");
    }

    /**
     * Sent only to clients that registered the Names payload; others are skipped silently.
     */
    private static void sendNames(ServerPlayer player, Session session) {
        if (ServerPlayNetworking.canSend(player, ProgressionPayloads.Names.TYPE)) {
            ServerPlayNetworking.send(player, new ProgressionPayloads.Names(session.names.json()));
        }
    }

    /**
     * Pushes the full progression state to one client with message as the outcome key, where ""
     * means none. It does nothing without a healthy session or a client able to receive Snapshot.
     * The experience packet goes first so the client's level matches the server's after a purchase
     * or refund. getAttachedOrThrow relies on restore having stored RECORD for this player.
     */
    public static void send(ServerPlayer player, String message) {
        Session session = session(player.level().getServer());
        if (session == null || !session.healthy || !ServerPlayNetworking.canSend(player, ProgressionPayloads.Snapshot.TYPE)) return;
        player.connection.send(new ClientboundSetExperiencePacket(player.experienceProgress,
                player.totalExperience, player.experienceLevel));
        ServerPlayNetworking.send(player, new ProgressionPayloads.Snapshot(
                JSON.toJson(session.inhabitants.get(player.getUUID())),
                player.getAttachedOrThrow(RECORD), JSON.toJson(session.config), message,
                canOperate(player)));
        // After the snapshot, the inventory, hotbar, cycle and tutorial views are refreshed as
        // well.
        player.inventoryMenu.broadcastFullState();
        fr.ixrerix.sanctuary.inventory.HotbarService.send(player);
        CycleService.send(player, "");
        TutorialService.send(player);
    }

    /**
     * Returns the inhabitant's chosen colour, or null when there is no healthy session or no
     * identity for this player.
     */
    public static Integer color(ServerPlayer player) {
        Session session = session(player.level().getServer());
        if (session == null || !session.healthy) return null;
        InhabitantStore.Identity identity = session.inhabitants.get(player.getUUID());
        return identity == null ? null : identity.color();
    }

    /**
     * All progression messages share the "sanctuary.progression." key prefix, so label("inactive")
     * becomes "sanctuary.progression.inactive".
     */
    public static Component label(String key, Object... args) {
        return Component.translatable("sanctuary.progression." + key, args);
    }

    /**
     * Per-server state. inhabitants is null only in a failed session. In the shown code, healthy
     * only ever goes from true to false after a persistence or load failure. names can be swapped
     * at runtime by the reload command. cycles and starters are set only when start succeeds.
     */
    public static final class Session {
        public final InhabitantStore inhabitants;
        public final ProgressionConfig config;
        public MobNamesConfig names;
        public boolean healthy = true;
        public CycleStore cycles;
        public StarterCompanions.Store starters;
        public CycleConfig cycleConfig = CycleConfig.DEFAULT;
        public TutorialConfig tutorialConfig = TutorialConfig.DEFAULT;

        Session(InhabitantStore inhabitants, ProgressionConfig config, MobNamesConfig names) {
            this.inhabitants = inhabitants;
            this.config = config;
            this.names = names;
        }
    }

    /**
     * Configuration task that keeps a connection in the configuration phase until completeTask.
     * The flow runs offer, then create or createWithStarter, then starterOrIntro, beginIntro and
     * finally finish. awaitingStarter and awaitingIntro mark the stage, so out-of-order packets
     * are ignored.
     */
    private static final class HelloTask implements ConfigurationTask {
        private static final ConfigurationTask.Type TYPE = new ConfigurationTask.Type("sanctuary:hello_world");
        private final ServerConfigurationPacketListenerImpl handler;
        private final MinecraftServer server;
        private boolean awaitingIntro;
        private boolean awaitingStarter;

        HelloTask(ServerConfigurationPacketListenerImpl handler, MinecraftServer server) {
            this.handler = handler;
            this.server = server;
        }

        @Override
        public ConfigurationTask.Type type() {
            return TYPE;
        }

        @Override
        public void start(Consumer<Packet<?>> sender) {
            // Work is moved onto the server thread. A connection that has already closed is left
            // alone. An inhabitant who has already arrived completes the task at once without
            // entering PENDING. An existing but unarrived inhabitant resumes at the starter or
            // intro step. A brand-new profile gets a freshly drawn starter offer.
            server.execute(() -> {
                Session session = session(server);
                if (!handler.isAcceptingMessages()) return;
                if (session == null || !session.healthy) {
                    handler.disconnect(label("storage_invalid"));
                    return;
                }
                GameProfile profile = ((ProgressionConfigurationAccess) handler).sanctuary$profile();
                InhabitantStore.Identity inhabitant = session.inhabitants.get(profile.id());
                if (inhabitant != null && inhabitant.arrived()) {
                    handler.completeTask(TYPE);
                    return;
                }
                PENDING.put(handler, this);
                if (inhabitant != null) starterOrIntro(profile.id());
                else {
                    try {
                        session.starters.begin(profile.id(), CompanionService.config(server), new java.util.Random());
                        offer("");
                    } catch (Exception error) {
                        fail(error);
                    }
                }
            });
        }

        /**
         * Sends the setup screen with error as a message key, where "" means none. While a starter
         * offer exists, it sends Welcome: an existing inhabitant sees only their own colour and
         * bio with the existing flag set, while a new one sees all available colours. Without an
         * offer, it sends a plain Hello with the available colours.
         */
        void offer(String error) {
            GameProfile profile = ((ProgressionConfigurationAccess) handler).sanctuary$profile();
            Session session = session(server);
            InhabitantStore.Identity inhabitant = session.inhabitants.get(profile.id());
            StarterCompanions.Offer starters = session.starters.get(profile.id());
            if (starters != null) {
                ProgressionPayloads.Hello identity = new ProgressionPayloads.Hello(
                        profile.name(), inhabitant == null ? session.inhabitants.available() : java.util.List.of(inhabitant.color()), error);
                ServerConfigurationNetworking.send(handler, new StarterPayloads.Welcome(identity,
                        inhabitant == null ? "" : inhabitant.bio(), inhabitant != null, starters.choices()));
            } else {
                ServerConfigurationNetworking.send(handler, new ProgressionPayloads.Hello(
                        profile.name(), session.inhabitants.available(), error));
            }
        }

        /**
         * Creates an inhabitant without a starter. It is ignored once the flow reaches the starter
         * or intro stage. While a starter offer exists, the client is re-prompted with
         * starter_required instead. Invalid bios and taken colours re-send the offer with an error
         * key. A storage exception marks the session unhealthy and disconnects.
         */
        void create(ProgressionPayloads.Create payload) {
            if (awaitingIntro || awaitingStarter) return;
            if (!handler.isAcceptingMessages()) {
                PENDING.remove(handler);
                return;
            }
            Session session = session(server);
            if (session == null || !session.healthy) {
                handler.disconnect(label("storage_invalid"));
                return;
            }
            try {
                GameProfile profile = ((ProgressionConfigurationAccess) handler).sanctuary$profile();
                if (session.starters.get(profile.id()) != null) {
                    offer("starter_required");
                    return;
                }
                if (!InhabitantStore.validBio(payload.bio())) {
                    offer("bio_invalid");
                    return;
                }
                if (!session.inhabitants.create(profile.id(), profile.name(), payload.bio(), payload.color())) {
                    offer("color_taken");
                    return;
                }
                starterOrIntro(profile.id());
            } catch (Exception error) {
                session.healthy = false;
                LOG.error("Could not save inhabitant", error);
                handler.disconnect(label("storage_invalid"));
            }
        }

        /**
         * The intro starts directly when there is no offer or a starter was already selected;
         * otherwise the task waits for a starter choice and re-sends the offer.
         */
        void starterOrIntro(UUID uuid) {
            StarterCompanions.Offer offer = session(server).starters.get(uuid);
            if (offer == null || !offer.selected().isEmpty()) {
                beginIntro(uuid);
                return;
            }
            awaitingStarter = true;
            offer("");
        }

        void createWithStarter(StarterPayloads.Create payload) {
            createWithStarter(payload, "");
        }

        /**
         * The requested mob must be one of the offered choices, and the name must pass validName.
         * The inhabitant is created only if none exists, so a retry after a refused choice skips
         * creation because the identity already exists. Only a successful choose moves the flow on
         * to the intro.
         */
        void createWithStarter(StarterPayloads.Create payload, String name) {
            if (awaitingIntro || !handler.isAcceptingMessages()) return;
            Session session = session(server);
            if (session == null || !session.healthy) {
                handler.disconnect(label("storage_invalid"));
                return;
            }
            try {
                GameProfile profile = ((ProgressionConfigurationAccess) handler).sanctuary$profile();
                UUID uuid = profile.id();
                StarterCompanions.Offer offer = session.starters.get(uuid);
                if (offer == null || offer.choices().stream().noneMatch(choice -> choice.mob().equals(payload.mob()))) {
                    offer("starter_required");
                    return;
                }
                if (!StarterCompanions.validName(name)) {
                    offer("starter_name_invalid");
                    return;
                }
                InhabitantStore.Identity identity = session.inhabitants.get(uuid);
                if (identity == null) {
                    if (!InhabitantStore.validBio(payload.bio())) {
                        offer("bio_invalid");
                        return;
                    }
                    if (!session.inhabitants.create(uuid, profile.name(), payload.bio(), payload.color())) {
                        offer("color_taken");
                        return;
                    }
                }
                if (!session.starters.choose(uuid, payload.mob(), name)) {
                    offer("starter_required");
                    return;
                }
                awaitingStarter = false;
                beginIntro(uuid);
            } catch (Exception error) {
                fail(error);
            }
        }

        /**
         * A storage failure in any one handshake marks the whole session unhealthy, which also
         * refuses later joins.
         */
        void fail(Exception error) {
            session(server).healthy = false;
            LOG.error("Could not persist Hello World starter", error);
            handler.disconnect(label("storage_invalid"));
        }

        /**
         * A client that cannot receive the Intro payload skips straight to finish; otherwise the
         * task waits for IntroFinished.
         */
        void beginIntro(UUID uuid) {
            if (!ServerConfigurationNetworking.canSend(handler, ProgressionPayloads.Intro.TYPE)) {
                finish();
                return;
            }
            awaitingIntro = true;
            ServerConfigurationNetworking.send(handler, new ProgressionPayloads.Intro(uuid));
        }

        void finish() {
            // The two-argument remove succeeds only if this exact task is still registered, so a
            // duplicate IntroFinished or a stale task cannot complete the configuration twice.
            if (!PENDING.remove(handler, this) || !handler.isAcceptingMessages()) return;
            handler.completeTask(TYPE);
        }
    }
}
