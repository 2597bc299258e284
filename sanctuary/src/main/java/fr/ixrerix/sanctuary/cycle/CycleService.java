/*
 * Serves faction and new-cycle requests from clients and sends each player a JSON view of their
 * cycle state. register wires up the payloads and a receiver that throttles each player, runs
 * perform on the server thread and pushes snapshots. perform applies the action to the session's
 * CycleStore, then brings the player's record, effects and founding XP in line through reconcile
 * and reconcileFoundingXp. The session's healthy flag is shared state: fail clears it, after which
 * perform answers inactive and send stops sending.
 */
package fr.ixrerix.sanctuary.cycle;

import com.google.gson.Gson;
import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.building.BuildingManager;
import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.mining.MiningManager;
import fr.ixrerix.sanctuary.progression.InhabitantStore;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.ProgressionService;
import fr.ixrerix.sanctuary.progression.SanctuarySitting;
import fr.ixrerix.sanctuary.stars.ConstellationService;
import fr.ixrerix.sanctuary.stars.StarService;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

public final class CycleService {
    private static final Gson JSON = new Gson();
    /**
     * Holds the last accepted request time per player in System.nanoTime units; weak keys and the
     * disconnect hook drop players who have left.
     */
    private static final Map<ServerPlayer, Long> LAST = new WeakHashMap<>(), LAST_READ = new WeakHashMap<>();
    /**
     * Receipt of the XP levels already taken for founding, compared with the store's due count; it
     * persists and is copied on death, so a respawn does not trigger a second deduction.
     */
    public static final AttachmentType<Integer> XP_PAID = AttachmentRegistry.create(SanctuaryMod.id("faction_xp_paid"), b -> b.persistent(Codec.intRange(0,10_000_000)).copyOnDeath());
    private CycleService() {}

    public static Component label(String key, Object... args) { return Component.translatable("sanctuary.cycle." + key, args); }

    public static void register() {
        PayloadTypeRegistry.clientboundConfiguration().register(CyclePayloads.Capability.TYPE, CyclePayloads.Capability.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(CyclePayloads.FoundingCapability.TYPE, CyclePayloads.FoundingCapability.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(CyclePayloads.PairFoundingCapability.TYPE, CyclePayloads.PairFoundingCapability.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CyclePayloads.Action.TYPE, CyclePayloads.Action.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CyclePayloads.Snapshot.TYPE, CyclePayloads.Snapshot.CODEC);
        // execute moves the handling onto the server thread, so store access and player changes do
        // not run on the network thread.
        ServerPlayNetworking.registerGlobalReceiver(CyclePayloads.Action.TYPE, (payload, context) -> context.server().execute(() -> {
            ServerPlayer player = context.player(); long now = System.nanoTime();
            boolean read = payload.action().equals("refresh");
            // Reads and writes are throttled separately, 250 ms per player
            var bucket = read ? LAST_READ : LAST;
            Long previous = bucket.get(player);
            // A write that arrives too soon gets a retry snapshot, while an early refresh is
            // dropped silently. Time is stored only for accepted requests, so with writes every
            // 100 ms the ones at 0 and 300 ms pass and those at 100 and 200 ms are refused.
            if (previous != null && now - previous < 250_000_000L) { if(!read) send(player,"retry"); return; }
            bucket.put(player,now);
            String result = perform(player, payload); send(player,result);
            // After a committed change, every other player gets a snapshot with an empty message
            // so their views pick up the new state.
            if (result.equals("done"))
                for (ServerPlayer other:context.server().getPlayerList().getPlayers()) if (other!=player) send(other,"");
        }));
        ServerPlayConnectionEvents.DISCONNECT.register((handler,server) -> { LAST.remove(handler.player); LAST_READ.remove(handler.player); });
    }

    /**
     * Returns a translation key for the outcome, empty for a plain refresh, which the receiver
     * sends back in a snapshot. Guards run in order: session, membership, refresh, liveness, then
     * cycle staleness.
     */
    public static String perform(ServerPlayer player, CyclePayloads.Action action) {
        ProgressionService.Session session = ProgressionService.session(player.level().getServer());
        if (session == null || !session.healthy || session.cycles == null) return "inactive";
        if (session.inhabitants.get(player.getUUID()) == null) return "inactive";
        if (action.action().equals("refresh")) return "";
        if (!player.isAlive() || player.isSpectator()) return "unavailable";
        // Set once the store has accepted the change; any error after that point means the player
        // lags the journal, so it is handled as a storage failure rather than a bad request.
        boolean committed = false;
        // Refused carries a player-facing key. An IllegalArgumentException before commit means a
        // malformed request and answers invalid, while a later one, or any other exception, calls
        // fail.
        try {
            ProgressRecord progress = ProgressEffects.get(player);
            // A record whose cycle differs from the account's prestige has not been reconciled, so
            // acting on it is refused as stale.
            if (progress == null || progress.cycle() != session.cycles.account(player.getUUID()).prestige()) return "stale";
            // Settles any founding XP still owed before the new action, so the level check below
            // sees the level after deduction.
            reconcileFoundingXp(player);
            if (action.action().equals("ngp")) {
                if (progress.revision()!=action.progressRevision()) return "stale";
                // Refused while a container other than the player inventory is open or an item is
                // held on the cursor.
                if (player.containerMenu!=player.inventoryMenu||!player.inventoryMenu.getCarried().isEmpty()) return "close_container";
                session.cycles.complete(player.getUUID(), progress, action.revision(), session.cycleConfig);
                // reconcile applies the account's updated state to the player, and the progression
                // view is then resent.
                committed = true; reconcile(player, progress); ProgressionService.send(player,"");
            } else {
                boolean founding = action.action().equals("create");
                // Founding needs the configured number of levels on hand, 10 by default; the
                // deduction happens only after the store records the founding.
                if (founding && player.experienceLevel < session.cycleConfig.creationLevels()) return "levels_missing";
                String subject = action.subject();
                if (action.action().equals("invite")) {
                    // An invite subject may be a UUID or a name; it is turned into the UUID string
                    // before it reaches the store.
                    UUID invited = resolve(session.inhabitants, subject); if (invited == null) return "inhabitant_missing"; subject = invited.toString();
                }
                // The faction colour comes from the actor's inhabitant identity, and the client's
                // revision is passed through unchanged.
                session.cycles.act(player.getUUID(), action.action(), subject, action.value(), session.inhabitants.get(player.getUUID()).color(), action.revision(), session.cycleConfig);
                committed = true;
                if (founding) { reconcileFoundingXp(player); ProgressionService.send(player,""); }
            }
            // Runs after a committed change in either branch, so star and inhabitant-name state
            // follow the store.
            StarService.cycles(player.level().getServer()); InhabitantNames.synchronize(player.level().getServer());
            return "done";
        } catch (CycleStore.Refused refused) { return refused.key;
        } catch (IllegalArgumentException malformed) { if (committed) { fail(player,malformed); return "storage_invalid"; } return "invalid";
        } catch (Exception error) { fail(player,error); return "storage_invalid"; }
    }

    /**
     * Aligns saved progress with the cycle account. The record may match the prestige or trail it
     * by exactly one: record 3 with prestige 4 advances, while prestige 5, or record 4 against
     * prestige 3, throws. Advancing clears mining, building, companion and sitting state, installs
     * the recovery record, zeroes XP unless keepXp is set, and applies the new effects.
     */
    public static ProgressRecord reconcile(ServerPlayer player, ProgressRecord current) throws IOException {
        ProgressionService.Session session = ProgressionService.session(player.level().getServer());
        if (session == null || session.cycles == null) return current; ConstellationService.reconcile(player);
        CycleStore.Account account = session.cycles.account(player.getUUID());
        if (current.cycle() > account.prestige() || account.prestige() - current.cycle() > 1) throw new IOException("Player/journal cycle mismatch; restore the complete world backup");
        // On the current cycle, every retained aptitude in the recovery record must already be in
        // the player's history; otherwise the data counts as damaged.
        if (current.cycle()==account.prestige() && !current.history().containsAll(account.recovery().history())) throw new IOException("Missing retained aptitudes");
        reconcileFoundingXp(player);
        if (current.cycle()==account.prestige()) return current;
        MiningManager.forget(player); BuildingManager.forget(player); CompanionService.clear(player); SanctuarySitting.remove(player);
        ProgressRecord next = account.recovery(); player.setAttached(ProgressionService.RECORD,next.json());
        if (!account.keepXp()) { player.experienceLevel=0; player.experienceProgress=0; player.totalExperience=0; player.setExperienceLevels(0); }
        ProgressEffects.apply(player,next); return next;
    }

    /**
     * Deducts founding levels not yet charged: with 10 due and 0 paid, 10 levels are removed and
     * the receipt is set to 10, so a second call changes nothing. A receipt above the due count
     * cannot be explained by the journal and throws. It needs a session, which both callers check
     * first.
     */
    private static void reconcileFoundingXp(ServerPlayer player) throws IOException {
        CycleStore store = ProgressionService.session(player.level().getServer()).cycles;
        int due = store.foundingLevels(player.getUUID()), paid = player.getAttachedOrElse(XP_PAID,0);
        if (paid > due) throw new IOException("Faction XP receipt ahead of journal; restore the complete world backup");
        if (due > paid) { player.giveExperienceLevels(-(due-paid)); player.setAttached(XP_PAID,due); }
    }

    /**
     * Accepts a UUID only if it belongs to a known inhabitant, otherwise matches names ignoring
     * case. It returns null for no match or several, so an ambiguous name is reported as missing.
     */
    private static UUID resolve(InhabitantStore inhabitants, String value) {
        try { UUID id = UUID.fromString(value); if (inhabitants.get(id) != null) return id; } catch (IllegalArgumentException ignored) {}
        List<Map.Entry<UUID, InhabitantStore.Identity>> found = inhabitants.entries().entrySet().stream().filter(e -> e.getValue().name().equalsIgnoreCase(value)).toList();
        return found.size() == 1 ? found.getFirst().getKey() : null;
    }
    /**
     * Marks the session unhealthy, which makes perform answer inactive and send do nothing. It
     * then logs the error and disconnects every online player, the actor included, with the
     * storage_invalid message.
     */
    private static void fail(ServerPlayer player, Exception error) {
        ProgressionService.Session session = ProgressionService.session(player.level().getServer());
        session.healthy = false; LoggerFactory.getLogger("Sanctuary/Cycle").error("Cycle/faction operation failed; refusing writes and preserving the journal",error);
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) other.connection.disconnect(label("storage_invalid"));
    }

    /**
     * Falls back to the UUID text for ids that have no inhabitant identity.
     */
    private static String name(InhabitantStore store, UUID id) { InhabitantStore.Identity identity = store.get(id); return identity == null ? id.toString() : identity.name(); }
    /**
     * Builds the client view and expects a session with cycles, which send checks before calling
     * it.
     */
    public static CycleView view(ServerPlayer player, String message) {
        ProgressionService.Session session = ProgressionService.session(player.level().getServer()); CycleStore store = session.cycles; UUID id = player.getUUID();
        CycleStore.Account account = store.account(id); CycleStore.Faction own = store.membership(id); Instant now = Instant.now();
        // Members are sorted by UUID. Pending invitations are listed only for the owner, keeping
        // those whose expiry instant is still in the future, sorted by invited id.
        CycleView.Faction faction = own == null ? null : new CycleView.Faction(own.id(),own.name(),own.color(),own.owner(),own.capacity(),
                own.members().stream().sorted().map(u -> new CycleView.Member(u,name(session.inhabitants,u))).toList(),
                own.owner().equals(id) ? own.invitations().entrySet().stream().filter(e -> Instant.parse(e.getValue()).isAfter(now)).sorted(Map.Entry.comparingByKey()).map(e -> new CycleView.Invitation(e.getKey(),name(session.inhabitants,e.getKey()),e.getValue())).toList() : List.of());
        // Invitations addressed to this player from factions that are not dissolved and whose time
        // has not passed, at most 100.
        List<CycleView.Invitation> invites = store.factions().stream().filter(f -> !f.dissolved() && f.invitations().containsKey(id) && Instant.parse(f.invitations().get(id)).isAfter(now)).limit(100).map(f -> new CycleView.Invitation(f.id(),f.name(),f.invitations().get(id))).toList();
        // Dissolved factions are included so older log entries still show a name.
        HashMap<String,String> factionNames = new HashMap<>(); store.factions().forEach(f -> factionNames.put(f.id().toString(),f.name()));
        // Newest events come first, kept when the player is the actor or the target or the event
        // belongs to their current faction, capped at 50; an empty target shows as empty text.
        List<CycleView.Log> history = store.events().reversed().stream().filter(e -> e.actor().equals(id)||e.target().equals(id.toString())||own != null&&e.faction().equals(own.id().toString())).limit(50).map(e -> new CycleView.Log(e.at(),e.type(),name(session.inhabitants,e.actor()),factionNames.getOrDefault(e.faction(),""),
                e.target().isEmpty() ? "" : name(session.inhabitants,UUID.fromString(e.target())),e.amount(),e.capacity(),e.currency())).toList();
        return new CycleView(store.revision(),id,account.prestige(),account.charges(),session.cycleConfig,faction,invites,history,message);
    }
    /**
     * Does nothing when the session is missing or unhealthy, the player is not an inhabitant, or
     * the client cannot receive Snapshot; otherwise it serialises the view with Gson.
     */
    public static void send(ServerPlayer player, String message) {
        ProgressionService.Session session = ProgressionService.session(player.level().getServer());
        if (session == null || !session.healthy || session.cycles == null || session.inhabitants.get(player.getUUID()) == null || !ServerPlayNetworking.canSend(player,CyclePayloads.Snapshot.TYPE)) return;
        ServerPlayNetworking.send(player,new CyclePayloads.Snapshot(JSON.toJson(view(player,message))));
    }
}
