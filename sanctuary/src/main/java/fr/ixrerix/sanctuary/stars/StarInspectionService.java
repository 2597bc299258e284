/*
 * Answers star-inspection queries from players on the server thread. register installs the codecs,
 * a per-player throttled receiver, and cleanup on disconnect and server stop. inspect checks the
 * player's state first. It then rebuilds the per-server lookup tables whenever the star or
 * constellation ledger revision has moved. Finally it builds a reply with the star's name, origin,
 * date and one page of the constellations that include it. All per-server state lives in one
 * Index, stored in a weak map keyed by server.
 */
package fr.ixrerix.sanctuary.stars;

import fr.ixrerix.sanctuary.cycle.PrestigeNames;
import fr.ixrerix.sanctuary.progression.InhabitantStore;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class StarInspectionService {
    /**
     * Entries go when their server is no longer referenced, and they are also removed explicitly
     * on SERVER_STOPPED.
     */
    private static final Map<MinecraftServer, Index> INDEXES = new WeakHashMap<>();
    /**
     * Formats timestamps in UTC as year-month-day hours:minutes with a literal UTC suffix.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm 'UTC'")
            .withZone(ZoneOffset.UTC);

    private StarInspectionService() {}

    public static Component label(String key, Object... args) {
        return Component.translatable("sanctuary.star_inspection." + key, args);
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(StarInspectionPayloads.Query.TYPE, StarInspectionPayloads.Query.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StarInspectionPayloads.Reply.TYPE, StarInspectionPayloads.Reply.CODEC);
        // execute moves the work onto the main server thread, so ledger and player reads do not
        // happen on the network thread.
        ServerPlayNetworking.registerGlobalReceiver(StarInspectionPayloads.Query.TYPE, (query, context) -> context.server().execute(() -> {
            Index index = INDEXES.computeIfAbsent(context.server(), s -> new Index());
            // nanoTime is monotonic. A throttled request returns before the timestamp is stored,
            // so a client that floods still gets one answer per 100 ms.
            long now = System.nanoTime();
            Long previous = index.requests.get(context.player());
            // At most one inspection per player every 100 ms
            if (previous != null && now - previous < 100_000_000L) return;
            index.requests.put(context.player(), now);
            StarInspectionPayloads.Reply reply = inspect(context.player(), query);
            // A null reply means the preconditions failed, and nothing is sent. canSend also skips
            // clients that never registered the reply type.
            if (reply != null && ServerPlayNetworking.canSend(context.player(), StarInspectionPayloads.Reply.TYPE)) {
                ServerPlayNetworking.send(context.player(), reply);
            }
        }));
        // Drops the player's throttle entry as soon as they leave, instead of waiting for the weak
        // map.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            Index i = INDEXES.get(s);
            if (i != null) i.requests.remove(h.player);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(INDEXES::remove);
    }

    /**
     * Returns null when the player cannot inspect right now. It returns a not-found reply when the
     * seed is unknown or the index exceeds that event's star count.
     */
    public static StarInspectionPayloads.Reply inspect(ServerPlayer player, StarInspectionPayloads.Query query) {
        MinecraftServer server = player.level().getServer();
        ProgressionService.Session progress = ProgressionService.session(server);
        StarLedger stars = StarService.ledger(server);
        if (progress == null
                || !progress.healthy
                || stars == null
                || !player.isAlive()
                || player.isSpectator()
                || !player.isScoping()
                || !ConstellationService.holding(player)) {
            return null;
        }
        Index index = INDEXES.computeIfAbsent(server, s -> new Index());
        // Events are keyed by their position seed, the same value clients receive as marker seeds.
        // revision is the event count, so any added event triggers a rebuild.
        if (index.stars != stars.revision()) {
            index.events.clear();
            for (StarLedger.Event e : stars.events()) index.events.put(stars.positionSeed(e), e);
            index.stars = stars.revision();
        }
        ConstellationLedger ledger = ConstellationService.ledger(server);
        // A missing constellation ledger counts as revision 0. The initial -1 forces a build on
        // the first call either way.
        int revision = ledger == null ? 0 : ledger.revision();
        if (index.links != revision) {
            // Each edge files a group (root, actor) under its root, from and to stars.
            // LinkedHashSet drops repeated groups and keeps first-seen order, so page numbers stay
            // stable for one revision.
            HashMap<ConstellationLedger.Ref, LinkedHashSet<Group>> groups = new HashMap<>();
            if (ledger != null) {
                for (ConstellationLedger.Edge edge : ledger.edges()) {
                    for (ConstellationLedger.Ref ref : List.of(edge.root(), edge.from(), edge.to())) {
                        groups.computeIfAbsent(ref, k -> new LinkedHashSet<>()).add(new Group(edge.root(), edge.actor()));
                    }
                }
            }
            index.groups.clear();
            groups.forEach((ref, members) -> index.groups.put(ref, List.copyOf(members)));
            index.links = revision;
        }
        ConstellationLedger.Ref ref = query.star();
        StarLedger.Event event = index.events.get(ref.seed());
        if (event == null || ref.index() >= event.stars()) {
            return new StarInspectionPayloads.Reply(ref, false, Component.empty(), Component.empty(), "", revision, 0, 0, ref, Component.empty(), "");
        }
        List<Group> groups = index.groups.getOrDefault(ref, List.of());
        // The requested page is clamped into range. Page 7 with 3 groups gives page 2. With no
        // groups it gives page 0, and group stays null.
        int page = Math.min(query.page(), Math.max(0, groups.size() - 1));
        Group group = groups.isEmpty() ? null : groups.get(page);
        // Without a group, the star acts as its own mother, and the constellation name and author
        // are left empty.
        ConstellationLedger.Ref mother = group == null ? ref : group.mother();
        StarLedger.Event origin = index.events.get(mother.seed());
        Component constellation = group == null
                ? Component.empty()
                : label("constellation_name", origin == null ? label("unknown_star") : name(server, origin, mother));
        return new StarInspectionPayloads.Reply(
                ref,
                true,
                name(server, event, ref),
                origin(server, event),
                DATE.format(Instant.parse(event.at())),
                revision,
                page,
                groups.size(),
                mother,
                constellation,
                group == null ? "" : inhabitant(server, group.author()));
    }

    /**
     * Falls back to the raw UUID text when no identity is recorded for that id.
     */
    private static String inhabitant(MinecraftServer server, UUID id) {
        InhabitantStore.Identity identity = ProgressionService.session(server).inhabitants.get(id);
        return identity == null ? id.toString() : identity.name();
    }

    /**
     * Advancements use their display title, or the raw source when the id does not parse or has no
     * display. Prestige events use the number after the key's last colon. Any other kind becomes a
     * label named after the kind.
     */
    private static Component topic(MinecraftServer server, StarLedger.Event event) {
        if (event.kind().equals("advancement")) {
            Identifier id = Identifier.tryParse(event.source());
            AdvancementHolder holder = id == null ? null : server.getAdvancements().get(id);
            return holder == null || holder.value().display().isEmpty()
                    ? Component.literal(event.source())
                    : holder.value().display().get().title();
        }
        if (event.kind().equals("prestige")) {
            String suffix = event.key().substring(event.key().lastIndexOf(':') + 1);
            try {
                return label("prestige", PrestigeNames.display("", Integer.parseInt(suffix)).strip());
            } catch (IllegalArgumentException ignored) {
                return label("prestige", suffix);
            }
        }
        return label(event.kind());
    }

    private static Component name(MinecraftServer server, StarLedger.Event event, ConstellationLedger.Ref ref) {
        MutableComponent name = label("name", event.name(), topic(server, event)).copy();
        // Multi-star events add an ordinal for the star's position: index 0 is rendered through
        // PrestigeNames as 1.
        if (event.stars() > 1) {
            name.append(" · " + PrestigeNames.display("", ref.index() + 1).strip());
        }
        return name;
    }

    private static Component origin(MinecraftServer server, StarLedger.Event event) {
        if (event.kind().equals("faction")) {
            // Keys built by pairKey split into three parts: the prefix and two UUIDs. Any other
            // shape, or an unparsable UUID, falls through to the generic origin_faction label.
            String[] pair = event.key().split(":");
            try {
                if (pair.length == 3) {
                    return label("origin_pair", inhabitant(server, UUID.fromString(pair[1])), inhabitant(server, UUID.fromString(pair[2])), event.name());
                }
            } catch (IllegalArgumentException ignored) {}
        }
        return label("origin_" + event.kind(), event.name(), topic(server, event));
    }

    private record Group(ConstellationLedger.Ref mother, UUID author) {}

    /**
     * stars and links start at -1 so the first inspect builds both tables. requests holds players
     * weakly for the throttle.
     */
    private static final class Index {
        int stars = -1;
        int links = -1;
        final Map<Long, StarLedger.Event> events = new HashMap<>();
        final Map<ConstellationLedger.Ref, List<Group>> groups = new HashMap<>();
        final Map<ServerPlayer, Long> requests = new WeakHashMap<>();
    }
}
