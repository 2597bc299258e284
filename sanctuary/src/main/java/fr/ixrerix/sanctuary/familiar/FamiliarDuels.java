/*
 * Runs two-player familiar duels: a challenger invites a nearby player, each side may stake one
 * item stack, both mark ready, then a short countdown and a timed fight follow. Both participants
 * map to the same Match in a weak map. invite, request, tick and the event hooks all end matches
 * through finish, which settles stakes in the per-server FamiliarStakes ledger and reports
 * results. start must have created a ledger for the server before wagers can be reserved. While a
 * match runs, its id also drives the combatId, enemy, support and castAllowed checks.
 */
package fr.ixrerix.sanctuary.familiar;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.arena.Arenas;
import fr.ixrerix.sanctuary.companion.CompanionInventory;
import fr.ixrerix.sanctuary.cosmetics.CarryService;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.cosmetics.FamiliarService;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class FamiliarDuels {
  /**
   * Phases move INVITED to OFFER on accept, OFFER to COUNTDOWN once both are ready, and COUNTDOWN
   * to FIGHT in tick when the countdown expires; running() covers the last two.
   */
  public enum Phase { INVITED, OFFER, COUNTDOWN, FIGHT }

  public static final class Match {
    /**
     * individuals keeps each side's bond id from creation; valid compares it with the identity of
     * the current egg, so swapping familiars mid-match ends the match.
     */
    public final UUID id = UUID.randomUUID(), individuals[];
    public final ServerPlayer[] players;
    /**
     * These arrays are indexed by side: 0 is the challenger, 1 the invited player.
     */
    public final ItemStack[] stakes = {ItemStack.EMPTY, ItemStack.EMPTY};
    public final boolean[] ready = {false, false};
    public final float[] damage = {0f, 0f};
    public final int[] hits = {0, 0}, techniques = {0, 0};
    public Phase phase = Phase.INVITED;
    /**
     * Bumped on every state change; request rejects actions carrying an older revision, so a
     * client acting on an outdated screen gets "duel.changed" and a refresh instead.
     */
    public int revision = 1;
    /**
     * Deadline on the FamiliarBattle.now() clock; the constructor gives the invitation 30_000 on
     * that clock.
     */
    public long until;
    /**
     * Set when the countdown starts; tick ends a running match when a player strays more than 24
     * blocks from it (squared limit 576).
     */
    public Vec3 center;

    Match(ServerPlayer a, ServerPlayer b) {
      players = new ServerPlayer[]{a, b};
      individuals = new UUID[]{FamiliarBattle.bond(a).id(), FamiliarBattle.bond(b).id()};
      until = FamiliarBattle.now() + 30_000;
    }
    /**
     * Compares by reference and returns -1 for anyone who is not a participant.
     */
    public int side(ServerPlayer player) { return players[0] == player ? 0 : players[1] == player ? 1 : -1; }
    public boolean running() { return phase == Phase.COUNTDOWN || phase == Phase.FIGHT; }
  }

  /**
   * Weak keys let an entry be dropped once its server or player is no longer referenced elsewhere.
   */
  private static final Map<MinecraftServer, FamiliarStakes> LEDGERS = new WeakHashMap<>();
  private static final Map<ServerPlayer, Match> MATCHES = new WeakHashMap<>();
  /**
   * Per-challenger cooldown deadline, written before any validation, so even a rejected invite
   * starts a 5_000 wait.
   */
  private static final Map<ServerPlayer, Long> INVITES = new WeakHashMap<>();

  private FamiliarDuels() {}
  /**
   * If the ledger constructor throws, nothing is stored; invite then answers "duel.storage_error"
   * and open and claim skip the ledger.
   */
  public static void start(MinecraftServer server) {
    try { LEDGERS.put(server, new FamiliarStakes(server)); }
    catch (Exception error) { SanctuaryMod.LOGGER.error("Familiar stakes unavailable; existing journal preserved", error); }
  }
  public static FamiliarStakes ledger(MinecraftServer server) { return LEDGERS.get(server); }
  public static Match match(ServerPlayer player) { return MATCHES.get(player); }
  /**
   * A running duel's id takes precedence over the arena's combat id; null means the player is in
   * neither.
   */
  public static UUID combatId(ServerPlayer player) {
    Match match = match(player);
    return match != null && match.running() ? match.id : Arenas.combatId(player);
  }
  public static boolean fighting(ServerPlayer player) {
    return combatId(player) != null;
  }
  /**
   * During COUNTDOWN the match is running but not in FIGHT, so casts are refused; a cast also
   * fails when its duel id differs from the owner's current combat id.
   */
  public static boolean castAllowed(FamiliarTechniques.Cast cast) {
    Match match = match(cast.owner);
    return Arenas.castAllowed(cast) && Objects.equals(cast.duel, combatId(cast.owner))
        && (match == null || !match.running() || match.phase == Phase.FIGHT);
  }
  public static ServerPlayer owner(LivingEntity entity) {
    return entity instanceof FamiliarEntity pet ? pet.owner() : entity instanceof ServerPlayer player ? player : null;
  }
  /**
   * Tri-state result: the arena's answer wins if it has one. In a running duel only the opponent's
   * familiar counts as an enemy, and only during FIGHT; players themselves never do. Outside a
   * duel, anything owned by a fighting player is explicitly not an enemy, and null leaves the
   * decision to the caller.
   */
  public static Boolean enemy(ServerPlayer self, LivingEntity target) {
    Boolean arena = Arenas.enemy(self, target); if (arena != null) return arena;
    Match match = match(self); ServerPlayer targetOwner = owner(target);
    if (match != null && match.running())
      return match.phase == Phase.FIGHT && target instanceof FamiliarEntity && targetOwner == match.players[1 - match.side(self)];
    return targetOwner != null && fighting(targetOwner) ? Boolean.FALSE : null;
  }
  public static boolean support(ServerPlayer self, LivingEntity target) {
    // Allowed when neither self nor the target's owner is fighting, or when the target is self or
    // self's own familiar.
    ServerPlayer owner = owner(target); return (!fighting(self) && (owner == null || !fighting(owner))) || owner == self;
  }
  /**
   * Requires a living, present player and active familiar that is not carried, a bond controlled
   * by this player, a pet egg matching the battle egg, positive bond health, no recall and no
   * knockout timer.
   */
  public static boolean ready(ServerPlayer player) {
    FamiliarEntity pet = FamiliarService.active(player); FamiliarBond bond = FamiliarBattle.bond(player);
    return player.isAlive() && !player.isSpectator() && !player.isRemoved() && FamiliarBattle.active(player) && pet != null
      && pet.isAlive() && !pet.isRemoved() && !CarryService.carried(pet) && bond != null && bond.controller().equals(player.getUUID())
      && ItemStack.isSameItemSameComponents(pet.egg(), FamiliarBattle.egg(player)) && bond.health() > 0
      && !bond.recalled() && bond.knockedOutUntil() == 0L;
  }
  /**
   * Returns a message key. Checks run in order: cooldown, then target distance (squared 144, so 12
   * blocks), world and line of sight, then availability of both players, then ledger health and
   * unclaimed pending stakes.
   */
  public static String invite(ServerPlayer challenger, ServerPlayer target) {
    long now = FamiliarBattle.now();
    if (INVITES.getOrDefault(challenger, 0L) > now) return "duel.wait";
    INVITES.put(challenger, now + 5_000L);
    FamiliarStakes ledger = ledger(challenger.level().getServer());
    if (target == null || target == challenger || target.level() != challenger.level() || challenger.distanceToSqr(target) > 144.0 || !challenger.hasLineOfSight(target)) return "duel.no_player";
    if (Arenas.enrolled(challenger) || Arenas.enrolled(target) || match(challenger) != null || match(target) != null || !ready(challenger) || !ready(target) || FamiliarBattle.fighting(challenger) || FamiliarBattle.fighting(target)) return "duel.unavailable";
    if (ledger == null || !ledger.healthy()) return "duel.storage_error"; if (ledger.pending(challenger) || ledger.pending(target)) return "duel.pending";
    // Both players point to the same Match object, so either one's actions reach it.
    Match match = new Match(challenger, target); MATCHES.put(challenger, match); MATCHES.put(target, match);
    Arenas.legacyCreated(match); send(match); target.sendSystemMessage(FamiliarBattle.label("duel.invitation", challenger.getDisplayName()));
    return "duel.sent";
  }
  /**
   * Pending ledger items are claimed only while the player has no match, so stakes held by an
   * ongoing duel are not touched.
   */
  public static void open(ServerPlayer player) { FamiliarStakes ledger = ledger(player.level().getServer()); if (ledger != null && match(player) == null) ledger.claim(player); FamiliarDuelNetwork.send(player, true); }

  public static void request(ServerPlayer player, String id, int revision, String action, int slot, int count) {
    FamiliarBattle.State state = FamiliarBattle.state(player);
    // Throttles each player to one request every 3 ticks via state.lastRequest.
    if (player.tickCount - state.lastRequest < 3) return; state.lastRequest = player.tickCount;
    // Claim is handled before the match lookup, so it works without any match.
    if (action.equals("claim")) { FamiliarStakes ledger = ledger(player.level().getServer()); if (ledger != null) ledger.claim(player); FamiliarDuelNetwork.send(player, false); return; }
    Match match = match(player); if (match == null || !match.id.toString().equals(id)) return;
    if (match.revision != revision) { FamiliarBattle.send(player, "duel.changed"); FamiliarDuelNetwork.send(player, false); return; }
    int side = match.side(player);
    switch (action) {
      // Only the invited player (side 1) may accept, and only while INVITED; the offer window is
      // 120_000.
      case "accept" -> { if (match.phase != Phase.INVITED || side != 1) return; match.phase = Phase.OFFER; match.until = FamiliarBattle.now() + 120_000L; match.revision++; }
      // Cancelling a running match is a forfeit won by the other side; before that there is no
      // winner.
      case "cancel" -> { finish(match, match.running() ? 1 - side : -1, match.running() ? "forfeit" : "cancelled"); return; }
      case "stake" -> {
        if (match.phase != Phase.OFFER) return; ItemStack stake = ItemStack.EMPTY;
        // A negative slot clears the stake. Otherwise the slot must be a companion inventory slot
        // and count must be between 1 and both the stack's size and its max stack size; the stake
        // is a copy of that count.
        if (slot >= 0) { if (!CompanionInventory.slots(player, true).contains(slot)) return; ItemStack item = player.getInventory().getItem(slot); if (item.isEmpty() || count < 1 || count > item.getCount() || count > item.getMaxStackSize()) return; stake = item.copyWithCount(count); }
        // Any stake change resets both ready flags, so neither player stays committed to an offer
        // they have not seen.
        match.stakes[side] = stake; match.ready[0] = match.ready[1] = false; match.revision++;
      }
      case "ready" -> {
        // Ready toggles; until both flags are set, break falls through to send.
        if (match.phase != Phase.OFFER) return; match.ready[side] = !match.ready[side];
        if (!match.ready[0] || !match.ready[1]) break; if (!valid(match) || FamiliarBattle.fighting(match.players[0]) || FamiliarBattle.fighting(match.players[1])) { finish(match, -1, "unavailable"); return; }
        FamiliarStakes ledger = ledger(player.level().getServer()); boolean wagered = !match.stakes[0].isEmpty() || !match.stakes[1].isEmpty();
        // If the reservation fails, both players are un-readied and told, and the match stays in
        // OFFER.
        if (wagered && (ledger == null || !ledger.reserve(match.id, match.players[0], match.players[1], match.stakes[0], match.stakes[1]))) { match.ready[0] = match.ready[1] = false; match.revision++; for (ServerPlayer participant : match.players) FamiliarBattle.send(participant, "duel.stake_missing"); send(match); return; }
        // The center is the midpoint of both players; the countdown lasts 3_000.
        match.phase = Phase.COUNTDOWN; match.until = FamiliarBattle.now() + 3_000L; match.center = match.players[0].position().add(match.players[1].position()).scale(.5); match.revision++;
        Arenas.legacyStarted(match);
        // Each participant's current battle action is cancelled and work mode turned off before
        // combat begins.
        for (ServerPlayer participant : match.players) { FamiliarBattle.cancel(participant); FamiliarBattle.state(participant).workMode = false; FamiliarBattle.combat(participant); }
      }
      default -> { return; }
    }
    send(match);
  }

  private static boolean valid(Match match) {
    if (match.players[0].level() != match.players[1].level()) return false;
    for (int index = 0; index < 2; index++) if (!ready(match.players[index]) || !match.individuals[index].equals(FamiliarIdentity.get(FamiliarBattle.egg(match.players[index])))) return false;
    return true;
  }

  public static void tick(MinecraftServer server) {
    long now = FamiliarBattle.now();
    for (Match match : new HashSet<>(MATCHES.values())) {
      if (match.players[0].level().getServer() != server) continue;
      if (!valid(match)) {
        if (match.running()) {
          // lost ends as -1 when no side lost its familiar identity or recalled its bond, as that
          // side's index when one did, and as 2 when both did. Example: only side 1 recalled gives
          // lost 1, winner 0, "forfeit"; both gives winner -1 with "forfeit"; neither gives -1 and
          // "interrupted".
          int lost = -1; for (int index=0;index<2;index++) if(!match.individuals[index].equals(FamiliarIdentity.get(FamiliarBattle.egg(match.players[index]))) || FamiliarBattle.bond(match.players[index])!=null&&FamiliarBattle.bond(match.players[index]).recalled()) lost=lost==-1?index:2;
          finish(match, lost>=0&&lost<2?1-lost:-1, lost>=0?"forfeit":"interrupted"); continue;
        } finish(match, -1, "interrupted"); continue;
      }
      if (match.running()) {
        boolean a=match.players[0].position().distanceToSqr(match.center)>576, b=match.players[1].position().distanceToSqr(match.center)>576;
        // A player who strays alone loses: if only side 0 leaves, side 1 wins; if both leave,
        // there is no winner.
        if (a||b) { finish(match,a&&b?-1:a?1:0,"left_arena"); continue; }
        if (match.phase == Phase.COUNTDOWN && now >= match.until) {
          // The fight gets 180_000; once it passes, the else branch ends the match as a draw.
          match.phase=Phase.FIGHT; match.until=now+180_000L; match.revision++;
          Arenas.legacyFight(match);
          // Each player's familiar engages the opponent's active familiar.
          for (int index=0;index<2;index++) { FamiliarBattle.engage(match.players[index], FamiliarService.active(match.players[1-index]), false); FamiliarBattle.send(match.players[index],"duel.started"); }
        } else if(now>=match.until){finish(match,-1,"draw");continue;}
        // Combat state is refreshed every 20 ticks of each player.
        for(ServerPlayer player:match.players) if(player.tickCount%20==0)FamiliarBattle.combat(player);
      } else {
        if(now>=match.until){finish(match,-1,"expired");continue;}
        // Before running, players who drift more than 12 blocks apart cancel the match.
        if(match.players[0].distanceToSqr(match.players[1])>144){finish(match,-1,"cancelled");continue;}
      }
      // Both clients are refreshed every 10 server ticks.
      if(server.getTickCount()%10==0)send(match);
    }
  }

  public static void knockedOut(ServerPlayer player) { Arenas.knockedOut(player); Match match=match(player); if(match!=null&&match.running())finish(match,1-match.side(player),"ko"); }
  public static void withdrawing(ServerPlayer player) { Arenas.withdraw(player); Match match=match(player); if(match!=null)finish(match,match.running()?1-match.side(player):-1,match.running()?"forfeit":"cancelled"); }
  public static void disconnect(ServerPlayer player){Match match=match(player);if(match!=null)finish(match,-1,"interrupted");INVITES.remove(player);}
  public static void stop(MinecraftServer server){for(Match m:new HashSet<>(MATCHES.values()))if(m.players[0].level().getServer()==server)finish(m,-1,"interrupted");LEDGERS.remove(server);}
  public static void reload(MinecraftServer server){for(Match m:new HashSet<>(MATCHES.values()))if(m.players[0].level().getServer()==server)finish(m,-1,"interrupted");}
  /**
   * Counted only during FIGHT; negative amounts are clamped to zero damage but still count as a
   * hit.
   */
  public static void hit(FamiliarTechniques.Cast cast,float amount){Match match=match(cast.owner);if(match!=null&&match.phase==Phase.FIGHT){int side=match.side(cast.owner);match.hits[side]++;match.damage[side]+=Math.max(0,amount);}}
  /**
   * Automatic casts are not counted as techniques.
   */
  public static void technique(FamiliarTechniques.Cast cast){Match match=match(cast.owner);if(match!=null&&match.phase==Phase.FIGHT&&!cast.automatic)match.techniques[match.side(cast.owner)]++;}

  public static void finish(Match match, int winner, String reason) {
    // Ends the match only once: the first call removes both map entries, so later calls return
    // here.
    if (match(match.players[0]) != match) return;
    Arenas.legacyFinished(match, winner, reason);
    FamiliarStakes ledger=ledger(match.players[0].level().getServer());
    // The ledger is settled only for running matches, because stakes are reserved only when the
    // match enters COUNTDOWN.
    if(match.running()&&ledger!=null)ledger.finish(match.id,winner);
    for(ServerPlayer player:match.players) MATCHES.remove(player);
    for(int index=0;index<2;index++){
      ServerPlayer player=match.players[index]; FamiliarBattle.cancel(player); FamiliarBattle.state(player).order=FamiliarBattle.Order.FOLLOW;
      // Damage is shown to one decimal: 12.345 becomes 123.45, rounds to 123, and prints as 12.3.
      player.sendSystemMessage(FamiliarBattle.label("duel.result",FamiliarBattle.label("duel."+reason),winner<0?FamiliarBattle.label("duel.nobody"):match.players[winner].getDisplayName(),Math.round(match.damage[index]*10.0f)/10.0f,match.hits[index],match.techniques[index]));
      // Claiming right after settlement hands each player any payout the ledger now holds for
      // them.
      if(ledger!=null)ledger.claim(player); FamiliarDuelNetwork.send(player,false);
    }
  }
  private static void send(Match match){for(ServerPlayer player:match.players)FamiliarDuelNetwork.send(player,false);}
}
