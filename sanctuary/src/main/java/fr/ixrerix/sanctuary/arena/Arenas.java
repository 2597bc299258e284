/*
 * Runs arena matches between players and their familiars on a Fabric server. A match is created by
 * a host, joined by others, readied and started, then moves from OPEN through COUNTDOWN and FIGHT
 * to FINISHED, mostly on the server tick. Entry fees and bets go through a per-server ArenaLedger,
 * which settles pots when a match ends. Static maps track each server's matches and each player's
 * current match. The event hooks and the enemy/damage/cast checks keep fighters apart from
 * outsiders and enforce the mode's rules. Matches flagged legacy mirror FamiliarDuels duels and
 * follow that system's phases instead of this tick.
 */
package fr.ixrerix.sanctuary.arena;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.building.BuildingManager;
import fr.ixrerix.sanctuary.companion.CompanionInventory;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.cosmetics.FamiliarService;
import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.familiar.FamiliarDuels;
import fr.ixrerix.sanctuary.familiar.FamiliarIdentity;
import fr.ixrerix.sanctuary.familiar.FamiliarTechniques;
import fr.ixrerix.sanctuary.mining.MiningManager;
import fr.ixrerix.sanctuary.progression.ProgressEffects;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class Arenas {
    /**
     * FAMILIARS lets only familiars fight, PLAYERS only players, and MIXED lets both deal and take
     * damage.
     */
    public enum Mode { FAMILIARS, PLAYERS, MIXED }
    public enum Phase { OPEN, COUNTDOWN, FIGHT, FINISHED }
    public record Rules(Mode mode, boolean duel, boolean supplies, int radius, int seconds) {
        public Rules {
            // Only fixed presets are accepted, so Rules(MIXED,false,true,48,300) is valid but a
            // radius of 30 or 200 seconds throws.
            if (!Set.of(24, 48, 96).contains(radius) || !Set.of(180, 300, 600).contains(seconds))
                throw new IllegalArgumentException("Invalid arena rules");
        }
    }
    /**
     * One participant; ready is reset whenever the roster changes, and out marks elimination
     * without removing the entry.
     */
    public static final class Entrant {
        public final UUID id, individual;
        public final String name;
        public final ServerPlayer player;
        public boolean ready, out; public float damage;
        Entrant(ServerPlayer player) {
            this.player=player; id=player.getUUID(); name=player.getDisplayName().getString();
            // The identity of the familiar held when joining; start and tick compare it with the
            // current one to catch a swapped familiar.
            individual=FamiliarIdentity.get(FamiliarBattle.egg(player));
        }
    }
    public static final class Match {
        public final UUID id, host; public final String name; public final ServerLevel level; public final Vec3 center;
        public final Rules rules; public final ItemStack currency; public final int entry;
        public final LinkedHashMap<UUID, Entrant> entrants = new LinkedHashMap<>();
        /**
         * revision is incremented on every state change. until is the deadline for the current
         * phase, and the pots are copied from the ledger only in finish.
         */
        public Phase phase = Phase.OPEN; public int revision = 1; public long until, entryPot, betPot;
        /**
         * legacy marks a mirror of a FamiliarDuels duel, which most of this class ignores.
         */
        public UUID winner; public String reason = ""; public boolean legacy;
        Match(UUID id, ServerPlayer host, Rules rules, ItemStack currency, int entry) {
            this.id=id; this.host=host.getUUID(); name=host.getDisplayName().getString(); level=host.level();
            center=host.position(); this.rules=rules; this.currency=currency.copyWithCount(1); this.entry=entry;
            // An open match expires ten minutes after creation, in the millisecond clock that tick
            // also uses for fight length.
            until=FamiliarBattle.now()+600000L;
        }
        /**
         * Countdown counts as running, so block, item and cast restrictions already apply before
         * damage is allowed.
         */
        public boolean running() { return phase==Phase.COUNTDOWN || phase==Phase.FIGHT; }
    }
    /**
     * Matches and ledgers are kept per server, so several servers in one process do not share
     * state.
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, Match>> WORLDS = new WeakHashMap<>();
    private static final Map<MinecraftServer, ArenaLedger> LEDGERS = new WeakHashMap<>();
    /**
     * Player to current match; finish removes an entry only while it still points at the finished
     * match.
     */
    private static final Map<ServerPlayer, Match> ENROLLED = new WeakHashMap<>();
    /**
     * Earliest time each player may create another match.
     */
    private static final Map<ServerPlayer, Long> CREATED = new WeakHashMap<>();
    private Arenas() {}
    public static Component text(String key, Object... values) { return Component.translatable("sanctuary.arena."+key, values); }
    public static ArenaLedger ledger(MinecraftServer server) { return LEDGERS.get(server); }
    /**
     * Creates an empty map on first use, so callers never get null for a server.
     */
    public static Collection<Match> list(MinecraftServer server) { return WORLDS.computeIfAbsent(server, key -> new LinkedHashMap<>()).values(); }
    public static Match get(MinecraftServer server, UUID id) { return WORLDS.computeIfAbsent(server, key -> new LinkedHashMap<>()).get(id); }
    public static Match match(ServerPlayer player) { return ENROLLED.get(player); }
    public static boolean enrolled(ServerPlayer player) { return match(player)!=null; }
    /**
     * Legacy matches never count as running here, which keeps the block and item hooks off legacy
     * duels.
     */
    public static boolean running(ServerPlayer player) { Match match=match(player); return match!=null && !match.legacy && match.running(); }
    public static UUID combatId(ServerPlayer player) { Match match=match(player); return running(player)?match.id:null; }
    public static void register() {
        ArenaNetwork.register();
        // If the ledger cannot be opened, no entry is stored, ledger() returns null, and create
        // then answers "storage".
        ServerLifecycleEvents.SERVER_STARTED.register(server -> { try { LEDGERS.put(server, new ArenaLedger(server)); }
            catch (Exception error) { SanctuaryMod.LOGGER.error("Arena journal unavailable; file preserved", error); } });
        ServerTickEvents.END_SERVER_TICK.register(Arenas::tick);
        // Copies the matches before finishing them all as interrupted, including legacy ones, so
        // their pots are settled before shutdown.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> { for (Match match : List.copyOf(list(server))) finish(match, null, "interrupted"); });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { WORLDS.remove(server); LEDGERS.remove(server);
            // Drops every remaining reference to the stopped server, including players whose level
            // belongs to it.
            ENROLLED.keySet().removeIf(player -> player.level().getServer() == server); CREATED.keySet().removeIf(player -> player.level().getServer() == server); });
        // Only a successful reload ends matches, and legacy duels are left to their own system.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, ok) -> { if (ok) for (Match match : List.copyOf(list(server))) if (!match.legacy) finish(match, null, "interrupted"); });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> { Match match=match(handler.player);
            // A disconnecting active entrant withdraws: in OPEN they leave or cancel as host, and
            // once running it is a forfeit.
            if (match!=null && !match.legacy && match.entrants.get(handler.player.getUUID())!=null && !match.entrants.get(handler.player.getUUID()).out) withdraw(handler.player); });
        // While a match is running, entrants cannot use or break blocks.
        UseBlockCallback.EVENT.register((player,level,hand,hit)->player instanceof ServerPlayer p && running(p) ? InteractionResult.FAIL : InteractionResult.PASS);
        AttackBlockCallback.EVENT.register((player,level,hand,pos,face)->player instanceof ServerPlayer p && running(p) ? InteractionResult.FAIL : InteractionResult.PASS);
        // Placing block items is always refused while running, and consumables are refused only
        // when supplies are off.
        UseItemCallback.EVENT.register((player,level,hand)->player instanceof ServerPlayer p && running(p) && (!match(p).rules.supplies() && consumable(player.getItemInHand(hand)) || player.getItemInHand(hand).getItem() instanceof BlockItem) ? InteractionResult.FAIL : InteractionResult.PASS);
    }
    /**
     * Returns a status key. Checks run in order: eligibility, the ten-second creation cooldown,
     * ledger health, currency, then entry size.
     */
    public static String create(ServerPlayer player, Rules rules, int fuelSlot, int entry) {
        if (enrolled(player) || FamiliarDuels.match(player)!=null || !available(player,rules) || FamiliarBattle.fighting(player)) return "unavailable";
        if (CREATED.getOrDefault(player,0L) > FamiliarBattle.now()) return "wait";
        ArenaLedger ledger=ledger(player.level().getServer()); if (ledger==null || !ledger.healthy()) return "storage";
        // A negative fuelSlot means emeralds. Otherwise the slot must be one of the companion
        // inventory slots and not empty, and its item becomes the match currency.
        ItemStack currency=new ItemStack(Items.EMERALD); if (fuelSlot>=0) { if (!CompanionInventory.slots(player,true).contains(fuelSlot)) return "missing";
            currency=player.getInventory().getItem(fuelSlot); if (currency.isEmpty()) return "missing"; }
        // Entry is limited to 0 through 64 of the currency, and 0 means free.
        if (entry<0 || entry>64) return "missing";
        Match match=new Match(UUID.randomUUID(), player, rules, currency, entry);
        // The fee is deposited before anything is registered, so a failed deposit leaves no match
        // behind.
        if (entry>0 && !ledger.deposit(match.id, player, player.getUUID(), true, match.currency, entry)) return "missing";
        match.entrants.put(player.getUUID(), new Entrant(player)); WORLDS.computeIfAbsent(player.level().getServer(), key -> new LinkedHashMap<>()).put(match.id, match);
        // Sets the creation cooldown and broadcasts the new match to the whole server.
        ENROLLED.put(player, match); CREATED.put(player, FamiliarBattle.now()+10000L); announce(match, "announced", player.getDisplayName()); return "created";
    }
    /**
     * Counts anything with the consumable component as a consumable, plus splash and lingering
     * potions and ender pearls.
     */
    public static boolean consumable(ItemStack stack) { return stack.has(DataComponents.CONSUMABLE) || stack.is(Items.SPLASH_POTION)
        || stack.is(Items.LINGERING_POTION) || stack.is(Items.ENDER_PEARL); }
    /**
     * Entrants must have progression data, be alive, be in survival or adventure, and need a ready
     * familiar unless the mode is PLAYERS.
     */
    private static boolean available(ServerPlayer player, Rules rules) {
        return ProgressEffects.get(player)!=null && player.isAlive() && !player.isRemoved() && !player.isSpectator() && !player.isCreative()
            && (rules.mode()==Mode.PLAYERS || FamiliarDuels.ready(player)); }
    public static boolean inside(Match match, ServerPlayer player) {
        // Compares squared distances, so with radius 24 the limit is 576 and a player 25 blocks
        // away (625) is outside.
        return player.level()==match.level && player.position().distanceToSqr(match.center)<=match.rules.radius()*match.rules.radius(); }
    /**
     * Joining is possible only while OPEN, from inside the radius, when not in another match or
     * duel, and with at most two entrants in a duel.
     */
    public static String join(Match match, ServerPlayer player) {
        ArenaLedger ledger=ledger(player.level().getServer()); if (match==null || match.legacy || match.phase!=Phase.OPEN || enrolled(player)
            || match.entrants.containsKey(player.getUUID()) || FamiliarDuels.match(player)!=null || !available(player,match.rules)
            || FamiliarBattle.fighting(player) || !inside(match,player) || match.rules.duel() && match.entrants.size()>=2) return "unavailable";
        // A player who already bet on this match cannot join, and a missing ledger gives the same
        // answer.
        if (ledger==null || ledger.hasBet(match.id, player.getUUID())) return "bettor";
        if (match.entry>0 && !ledger.deposit(match.id, player, player.getUUID(), true, match.currency, match.entry)) return "missing";
        // Every ready flag is cleared so all entrants must reconfirm with the new roster.
        match.entrants.put(player.getUUID(), new Entrant(player)); for (Entrant entrant : match.entrants.values()) entrant.ready=false; ENROLLED.put(player,match); match.revision++; return "joined"; }
    public static String ready(Match match, ServerPlayer player) {
        if (match==null || match.legacy || match.phase!=Phase.OPEN || !match.entrants.containsKey(player.getUUID())) return "unavailable";
        // Toggles, so a second call un-readies.
        Entrant entrant=match.entrants.get(player.getUUID()); entrant.ready=!entrant.ready; match.revision++; return "updated"; }
    /**
     * Only the host may start, with at least two entrants, all ready, eligible, inside the radius
     * and still holding the familiar they joined with.
     */
    public static String start(Match match, ServerPlayer player) {
        if (match==null || match.legacy || match.phase!=Phase.OPEN || !match.host.equals(player.getUUID()) || match.entrants.size()<2) return "unavailable";
        for (Entrant entrant : match.entrants.values()) if (!entrant.ready || !available(entrant.player,match.rules) || !inside(match,entrant.player)
            || FamiliarBattle.fighting(entrant.player)
            || match.rules.mode()!=Mode.PLAYERS && !Objects.equals(entrant.individual, FamiliarIdentity.get(FamiliarBattle.egg(entrant.player)))) return "not_ready";
        // A ten-second countdown, after which tick switches to FIGHT.
        match.phase=Phase.COUNTDOWN; match.until=FamiliarBattle.now()+10000L; match.revision++;
        // Stops riding, item use, mining, building and pending familiar actions, and leaves work
        // mode, so nothing carries over into combat.
        for (Entrant entrant : match.entrants.values()) { entrant.player.stopUsingItem(); entrant.player.stopRiding(); entrant.player.ejectPassengers();
            MiningManager.interrupt(entrant.player); BuildingManager.interrupt(entrant.player); FamiliarBattle.cancel(entrant.player);
            FamiliarBattle.state(entrant.player).workMode=false; FamiliarBattle.combat(entrant.player); }
        announce(match,"starting",text("mode."+match.rules.mode().name().toLowerCase(Locale.ROOT))); return "started"; }
    /**
     * Bets are taken only while OPEN, for 1 to 3456 of the currency, and must name an entrant. The
     * ledger holds them against the target's UUID.
     */
    public static String bet(Match match, ServerPlayer player, UUID target, int amount) {
        if (match==null || match.phase!=Phase.OPEN || amount<1 || amount>3456 || !match.entrants.containsKey(target)) return "closed";
        // Entrants cannot bet on their own match.
        if (match.entrants.containsKey(player.getUUID())) return "participant_bet";
        ArenaLedger ledger=ledger(player.level().getServer());
        return ledger!=null && ledger.deposit(match.id, player, target, false, match.currency, amount) ? "bet_placed" : "missing"; }
    /**
     * In OPEN the host leaving cancels the whole match. Another entrant leaves only if the ledger
     * stays healthy after refunding them.
     */
    public static void withdraw(ServerPlayer player) {
        Match match=match(player); if (match==null || match.legacy) return;
        if (match.phase==Phase.OPEN) { if (match.host.equals(player.getUUID())) { finish(match,null,"cancelled"); return; }
            // If the ledger becomes unhealthy, the player stays enrolled rather than losing track
            // of their deposit.
            ArenaLedger ledger=ledger(match.level.getServer()); if (ledger!=null) { ledger.leave(match.id, player.getUUID()); if (!ledger.healthy()) return; }
            match.entrants.remove(player.getUUID()); ENROLLED.remove(player); for (Entrant entrant : match.entrants.values()) entrant.ready=false; match.revision++;
            // Lets every online player collect whatever the ledger now owes them.
            if (ledger!=null) for (ServerPlayer online : match.level.getServer().getPlayerList().getPlayers()) ledger.claim(online); }
        else eliminate(player, "forfeit"); }
    /**
     * Only in FAMILIARS mode does a familiar's knockout eliminate its owner.
     */
    public static void knockedOut(ServerPlayer player) { Match match=match(player); if (match!=null && !match.legacy && match.rules.mode()==Mode.FAMILIARS) eliminate(player,"ko"); }
    public static void eliminate(ServerPlayer player, String reason) {
        // Does nothing unless running, and repeated calls for an entrant who is already out are
        // ignored.
        Match match=match(player); if (match==null || match.legacy || !match.running()) return; Entrant entrant=match.entrants.get(player.getUUID()); if (entrant.out) return;
        entrant.out=true; match.revision++; FamiliarBattle.cancel(player); player.sendSystemMessage(text("eliminated", text(reason)));
        List<Entrant> alive=match.entrants.values().stream().filter(value->!value.out).toList();
        // Ends the match when one entrant or none is left. For example, with three entrants the
        // second elimination makes the survivor the winner, with the last reason given.
        if (alive.size()<=1) finish(match,alive.isEmpty()?null:alive.getFirst().id,reason); }
    /**
     * Returns early once FINISHED, so each match settles only once. winner must be an entrant's
     * UUID or null.
     */
    public static void finish(Match match, UUID winner, String reason) {
        // The result stays listed for five minutes before tick removes it.
        if (match==null || match.phase==Phase.FINISHED) return; match.phase=Phase.FINISHED; match.winner=winner; match.reason=reason; match.until=FamiliarBattle.now()+300000L; match.revision++;
        // Pots are read before ledger.finish settles them, so the announced totals reflect what
        // was staked.
        ArenaLedger ledger=ledger(match.level.getServer()); if (ledger!=null) { match.entryPot=ledger.pot(match.id,true); match.betPot=ledger.pot(match.id,false); ledger.finish(match.id,winner); }
        // Familiars are sent back to following their owners.
        for (Entrant entrant : match.entrants.values()) { ENROLLED.remove(entrant.player, match); FamiliarBattle.cancel(entrant.player); FamiliarBattle.state(entrant.player).order=FamiliarBattle.Order.FOLLOW; }
        announce(match,"result",winner==null?text("nobody"):Component.literal(match.entrants.get(winner).name));
        if (ledger!=null) for (ServerPlayer online : match.level.getServer().getPlayerList().getPlayers()) ledger.claim(online); }
    /**
     * Three-state answer: null means the arena has no opinion, false forbids targeting and true
     * allows it.
     */
    public static Boolean enemy(ServerPlayer player, LivingEntity target) {
        Match match=match(player); ServerPlayer owner=owner(target); Match targetMatch=owner==null?null:match(owner);
        // Someone outside an arena may not target a fighter or familiar whose match is running.
        if (match==null || match.legacy) return targetMatch!=null && !targetMatch.legacy && targetMatch.running() ? false : null;
        // Targeting is allowed only in FIGHT, in a familiar mode, between different owners still
        // in the same match. Players can be targets only in MIXED.
        if (!match.running()) return null; return match.phase==Phase.FIGHT && match.rules.mode()!=Mode.PLAYERS
            && owner!=player && targetMatch==match && !match.entrants.get(player.getUUID()).out && !match.entrants.get(owner.getUUID()).out
            && (target instanceof FamiliarEntity || match.rules.mode()==Mode.MIXED); }
    /**
     * Maps a familiar to its owner, a player to themself and a projectile to whoever shot it,
     * recursively; anything else gives null.
     */
    public static ServerPlayer owner(Entity entity) { return entity instanceof FamiliarEntity familiar?familiar.owner():entity instanceof ServerPlayer player?player
        :entity instanceof Projectile projectile ? owner(projectile.getOwner()):null; }
    public static Boolean playerEnemy(ServerPlayer player, Player other) {
        Match match=match(player); Match otherMatch=other instanceof ServerPlayer value?match(value):null;
        // Returns null when neither player is in a running match, leaving normal PvP rules in
        // force.
        if ((match==null || match.legacy || !match.running()) && (otherMatch==null || otherMatch.legacy || !otherMatch.running())) return null;
        // Player against player is allowed only in FIGHT, outside FAMILIARS mode, between two
        // distinct active entrants of the same match.
        return match!=null && match==otherMatch && !match.legacy && match.phase==Phase.FIGHT && match.rules.mode()!=Mode.FAMILIARS
            && player!=other && !match.entrants.get(player.getUUID()).out && !match.entrants.get(other.getUUID()).out; }
    /**
     * Same three-state convention as enemy. For example, in MIXED an arrow from active entrant A
     * hitting B's familiar resolves A through the projectile and returns true.
     */
    public static Boolean damageAllowed(LivingEntity target, DamageSource source) {
        ServerPlayer victim=owner(target), attacker=owner(source.getEntity()); Match matchVictim=victim==null?null:match(victim), matchAttacker=attacker==null?null:match(attacker);
        boolean protectedTarget = matchVictim!=null && !matchVictim.legacy && matchVictim.running();
        boolean protectedAttacker = matchAttacker!=null && !matchAttacker.legacy && matchAttacker.running();
        // A fighter whose match is running cannot hurt anything outside that match.
        if (!protectedTarget && !protectedAttacker) return null; if (!protectedTarget) return false;
        // Nothing is hurt during the countdown or after elimination.
        if (matchVictim.phase!=Phase.FIGHT || matchVictim.entrants.get(victim.getUUID()).out) return false;
        if (target instanceof Player && matchVictim.rules.mode()==Mode.FAMILIARS) return false;
        if (target instanceof FamiliarEntity && matchVictim.rules.mode()==Mode.PLAYERS) return false;
        // Damage with no owning attacker, such as fall or fire, passes. Otherwise the attacker
        // must be another active entrant of the same match.
        if (attacker==null) return true; if (!protectedAttacker || matchAttacker!=matchVictim || matchVictim.entrants.get(attacker.getUUID()).out || attacker==victim) return false;
        // In FAMILIARS only the familiar itself may deal damage, and in PLAYERS familiars may not.
        if (matchVictim.rules.mode()==Mode.FAMILIARS && !(source.getEntity() instanceof FamiliarEntity)) return false;
        if (matchVictim.rules.mode()==Mode.PLAYERS && source.getEntity() instanceof FamiliarEntity) return false;
        return true; }
    public static void afterDamage(LivingEntity target, DamageSource source, float lost) {
        ServerPlayer attacker=owner(source.getEntity()); if (attacker==null) return; Match match=match(attacker);
        // Credits the attacker's owner with the damage dealt in FIGHT, clamping negative amounts
        // to zero.
        if (match!=null && !match.legacy && match.phase==Phase.FIGHT) match.entrants.get(attacker.getUUID()).damage+=Math.max(0F,lost); }
    public static void died(ServerPlayer player) {
        Match match=match(player); if (match==null || match.legacy) return;
        // Dying before the start just withdraws, while dying in a running match is an elimination.
        if (match.phase==Phase.OPEN) withdraw(player); else if (match.running()) eliminate(player,"death"); }
    public static boolean castAllowed(FamiliarTechniques.Cast cast) {
        Match match=match(cast.owner);
        // Casting is blocked during countdown and is allowed in FIGHT only in familiar modes for
        // entrants still in.
        return match==null || match.legacy || !match.running()
            || match.phase==Phase.FIGHT && match.rules.mode()!=Mode.PLAYERS && !match.entrants.get(cast.owner.getUUID()).out; }
    public static void tick(MinecraftServer server) {
        long now=FamiliarBattle.now();
        for (Match match : List.copyOf(list(server))) {
            // Finished matches are removed once their display window has passed.
            if (match.phase==Phase.FINISHED) { if (now>=match.until) WORLDS.get(server).remove(match.id); continue; }
            // Legacy matches take their phases and deadlines from the legacy hooks.
            if (match.legacy) continue;
            if (now>=match.until) {
                // When the deadline passes, an OPEN match expires and a FIGHT ends as a draw with
                // no winner.
                if (match.phase!=Phase.COUNTDOWN) { finish(match,null, match.phase==Phase.OPEN?"expired":"draw"); continue; }
                // After the countdown the fight lasts rules.seconds, so 300 seconds gives a
                // deadline 300000 ahead. The rest of this pass still runs for the new fight.
                match.phase=Phase.FIGHT; match.until=now+match.rules.seconds()*1000L; match.revision++;
                announce(match,"fight",text("mode."+match.rules.mode().name().toLowerCase(Locale.ROOT))); }
            if (!match.running()) continue;
            for (Entrant entrant : List.copyOf(match.entrants.values())) {
                // An elimination above may have finished the match, so the loop stops there.
                if (!match.running()) break;
                if (entrant.out) continue; ServerPlayer player=entrant.player;
                // Leaving the radius, dying, despawning or switching to creative or spectator
                // counts as leaving.
                if (!inside(match,player) || player.isRemoved() || !player.isAlive() || player.isCreative() || player.isSpectator())
                    { eliminate(player,"left"); continue; }
                // In familiar modes, swapping familiars or recalling the bonded one is a forfeit.
                if (match.rules.mode()!=Mode.PLAYERS
                    && (!Objects.equals(entrant.individual, FamiliarIdentity.get(FamiliarBattle.egg(player)))
                    || FamiliarBattle.bond(player)!=null && FamiliarBattle.bond(player).recalled()))
                    { eliminate(player,"forfeit"); continue; }
                // In FAMILIARS a familiar that is no longer duel-ready counts as knocked out, even
                // without the knockout callback.
                if (match.rules.mode()==Mode.FAMILIARS && !FamiliarDuels.ready(player)) { eliminate(player,"ko"); continue; }
                // The per-tick checks above run every tick, while the combat refresh and targeting
                // below run once every 20 server ticks.
                if (server.getTickCount()%20!=0) continue; FamiliarBattle.combat(player);
                if (match.phase!=Phase.FIGHT || match.rules.mode()==Mode.PLAYERS || FamiliarBattle.target(player)!=null) continue;
                // Idle familiars pick the closest valid rival within 24 blocks.
                LivingEntity best=null; double distance=24D*24D;
                for (Entrant other : match.entrants.values()) {
                    if (other.out || other==entrant) continue;
                    LivingEntity candidate=FamiliarService.active(other.player);
                    // In MIXED a rival with no active familiar can be targeted directly.
                    if (candidate==null && match.rules.mode()==Mode.MIXED) candidate=other.player;
                    // Candidates must pass enemy and be strictly closer than the best so far,
                    // starting from 576 (24 squared).
                    if (candidate!=null && candidate.isAlive() && enemy(player,candidate)==Boolean.TRUE && player.distanceToSqr(candidate)<distance)
                        { best=candidate; distance=player.distanceToSqr(candidate); } }
                if (best!=null) FamiliarBattle.engage(player,best,false); }
        }
        // Runs after all matches are updated, so it sees this tick's final state.
        ArenaNetwork.tick(server); }
    public static void legacyCreated(FamiliarDuels.Match source) {
        // Mirrors a duel with fixed rules, the duel's own id, free entry and emerald currency.
        ServerPlayer host=source.players[0]; Match match=new Match(source.id, host, new Rules(Mode.FAMILIARS,true,true,24,180), new ItemStack(Items.EMERALD),0);
        match.legacy=true; for (ServerPlayer player : source.players) match.entrants.put(player.getUUID(), new Entrant(player));
        WORLDS.computeIfAbsent(host.level().getServer(), key -> new LinkedHashMap<>()).put(match.id, match); announce(match,"announced",host.getDisplayName()); }
    public static void legacyStarted(FamiliarDuels.Match source) {
        // Copies the duel's own deadline instead of computing one here.
        Match match=get(source.players[0].level().getServer(), source.id); if (match!=null) { match.phase=Phase.COUNTDOWN; match.until=source.until; announce(match,"starting", text("mode.familiars")); } }
    public static void legacyFight(FamiliarDuels.Match source) {
        Match match=get(source.players[0].level().getServer(), source.id); if (match!=null) { match.phase=Phase.FIGHT; match.until=source.until; } }
    /**
     * A negative winner index means no winner; an unknown duel id gives a null match, which finish
     * ignores.
     */
    public static void legacyFinished(FamiliarDuels.Match source, int winner, String reason) {
        finish(get(source.players[0].level().getServer(), source.id), winner<0?null:source.players[winner].getUUID(), reason); }
    private static void announce(Match match, String key, Component value) {
        // Broadcasts a message labelled duel or arena, with the first eight characters of the
        // match id as a short tag.
        match.level.getServer().getPlayerList().broadcastSystemMessage(text(key, match.rules.duel()?text("duel"):text("arena"), match.id.toString().substring(0,8), value), false); }
}
