/*
 * Runs familiar combat on the server: it ties the egg in a player's accessory slot to a stored
 * individual, keeps that individual's health, knockout and combat timers, and turns orders, damage
 * and personality triggers into targets for the summoned pet. Each server gets a World holding the
 * catalogue, the bond store and a map from individual to controlling player, and each player gets
 * a State of targeting scratch data. register hooks server lifecycle, tick and disconnect events.
 * Player ticks move bonds through revival and regeneration, while hurt, care and command rewrite
 * the bond through update. Writes are flushed regularly, and one failed write makes the registry
 * unhealthy so that later changes are refused.
 */
package fr.ixrerix.sanctuary.familiar;

import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.arena.Arenas;
import fr.ixrerix.sanctuary.companion.CompanionRecord;
import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionWorld;
import fr.ixrerix.sanctuary.cosmetics.CarryService;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.cosmetics.FamiliarService;
import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder: the private constructor stops instances, and every entry point takes a
 * player, pet or server.
 */
public final class FamiliarBattle {
    /**
     * FOLLOW is the starting order and the one restored after combat ends; ENGAGE is set when a
     * target is taken, and PROTECT is only set by the protect command.
     */
    public enum Order { FOLLOW, ENGAGE, PROTECT }
    /**
     * Combat expiry on the time scale of now(), stored on the player so that it persists and
     * survives death; prepare and fighting compare it with now().
     */
    public static final AttachmentType<Long> COMBAT_LOCK = AttachmentRegistry.create(SanctuaryMod.id("familiar_combat_until"), b -> b.persistent(Codec.LONG).copyOnDeath());
    /**
     * UUID string of the last individual that prepare claimed, letting that familiar be summoned
     * again during a combat lock while refusing other eggs.
     */
    public static final AttachmentType<String> LAST_FAMILIAR = AttachmentRegistry.create(SanctuaryMod.id("last_familiar"), b -> b.persistent(Codec.STRING).copyOnDeath());
    /**
     * Milliseconds: one hit keeps combat alive for 15 seconds, and a knockout lasts 90 seconds
     * unless care shortens it.
     */
    public static final long COMBAT_MILLIS = 15_000L, KO_MILLIS = 90_000L;
    /**
     * Weak keys let a stopped server be collected, and SERVER_STOPPED also removes its entry
     * explicitly.
     */
    private static final Map<MinecraftServer, World> WORLDS = new WeakHashMap<>();
    /**
     * Per-player scratch state kept only in memory, unlike the persistent attachments; release and
     * SERVER_STOPPED remove entries.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Per-server registry; the constructor may throw, in which case no World is stored and every
     * lookup sees null. Once healthy is false it stays false, and active maps an individual's UUID
     * to the UUID of the player who currently holds it.
     */
    public static final class World { public FamiliarCatalog catalog; public final FamiliarBondStore store; public final FamiliarExperience experience; public final Map<UUID, UUID> active = new HashMap<>(); public boolean healthy = true; World(MinecraftServer s, FamiliarCatalog c, FamiliarBondStore b) throws Exception { catalog = c; store = b; experience = new FamiliarExperience(s, b); } }
    /**
     * Int fields are player tick counts, and the negative starting values make the first
     * rate-limit checks pass. target, threat and unreachable are entity UUIDs resolved against the
     * level when needed, so a despawned entity just resolves to nothing.
     */
    public static final class State { public UUID individual, target, protectedEntity, threat; public boolean explicitTarget; public int evadeUntil, automaticAfter; public UUID unreachable; public int retryAfter; public int progressAt, lastSeen; public double bestDistance; public Order order = Order.FOLLOW; public Vec3 protectedPoint; public int nextInitiative, lastRepath; public int lastHurt = -1000, lastPlayerHit = -1000, lastRequest = -100, lastRefresh = -100; public long playerCombatUntil; public Vec3 journeyStart; public boolean workMode; public FamiliarTechniques.Cast cast; public Guard guard; }
    /**
     * A protection record whose beneficiary, facing, expiry and kind are fixed when it is built;
     * only remaining and cast can change later, and cancel drops it.
     */
    public static final class Guard { public final UUID beneficiary; public final Vec3 facing; public final long until; public final String kind; public float remaining; public FamiliarTechniques.Cast cast; public Guard(UUID beneficiary, Vec3 facing, long until, float remaining, String kind) { this.beneficiary = beneficiary; this.facing = facing; this.until = until; this.remaining = remaining; this.kind = kind; } }
    private FamiliarBattle() {} public static long now() { return CompanionService.now(); }
    /**
     * state creates a fresh State on first request, so it never returns null, even for a player
     * who was released earlier.
     */
    public static World world(MinecraftServer s) { return WORLDS.get(s); } public static State state(ServerPlayer p) { return STATES.computeIfAbsent(p, k -> new State()); }
    /**
     * Yields null when the server has no registry or it is unhealthy, so callers treat a broken
     * registry the same as a missing egg.
     */
    public static FamiliarProfile profile(ServerPlayer p) { World w = world(p.level().getServer()); return w != null && w.healthy ? w.catalog.forEgg(egg(p)) : null; }
    /**
     * The egg is whatever item sits in the familiar accessory slot, which may be empty.
     */
    public static ItemStack egg(ServerPlayer p) { return AccessoryAccess.of(p).getItem(AccessoryContainer.FAMILIAR); }
    /**
     * Null unless the registry is usable and the egg already carries an identity; prepare assigns
     * that identity on first use.
     */
    public static FamiliarBond bond(ServerPlayer p) { World w = world(p.level().getServer()); UUID id = FamiliarIdentity.get(egg(p)); return w != null && w.healthy && id != null ? w.store.get(id) : null; }
    /**
     * Throws instead of silently dropping a change, so callers must have checked active or the
     * registry's health first.
     */
    public static void update(ServerPlayer p, FamiliarBond value) { World w = world(p.level().getServer()); if (w == null || !w.healthy) throw new IllegalStateException("Unavailable familiar registry"); w.store.put(value); }
    /**
     * True only with a profile, a stored bond not blocked by experience, and the companion system
     * available for the player.
     */
    public static boolean active(ServerPlayer p) { return profile(p) != null && bond(p) != null && !world(p.level().getServer()).experience.blocked(bond(p).id()) && CompanionService.available(p); }
    /**
     * Combat lasts while a duel runs or until the later of the player's lock and the bond's own
     * combatUntil; with a lock ending at 12,000 and a bond at 14,000, a now() of 13,000 still
     * counts as fighting.
     */
    public static boolean fighting(ServerPlayer p) { FamiliarBond b = bond(p); return FamiliarDuels.fighting(p) || now() < Math.max(p.getAttachedOrElse(COMBAT_LOCK, 0L), b == null ? 0L : b.combatUntil()); }

    /**
     * Networking and arenas are registered first, then lifecycle hooks; the World is built only
     * after the server has started, because it needs the world path.
     */
    public static void register() {
        FamiliarNetwork.register(); FamiliarDuelNetwork.register(); Arenas.register();
        // Duels start even when the familiar registry then fails to load.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> { FamiliarDuels.start(s);
            // Bonds are stored in a JSON file under the world's root directory; any exception
            // leaves the server without a World.
            try { WORLDS.put(s, new World(s, FamiliarCatalog.load(s), new FamiliarBondStore(s.getWorldPath(LevelResource.ROOT).resolve("sanctuary/familiars-v1.json")))); }
            catch (Exception e) { SanctuaryMod.LOGGER.error("Familiar combat unavailable; original data retained", e); } });
        // Reloads are skipped when the data-pack reload itself failed or the registry is already
        // unhealthy.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((s, r, ok) -> { World w = world(s); if (!ok || w == null || !w.healthy) return;
            // The new catalogue is loaded and duels reloaded before anything changes, so a throw
            // leaves the old catalogue live; players' actions are cancelled before the swap and
            // then everyone gets a refresh.
            try { FamiliarCatalog next = FamiliarCatalog.load(s); FamiliarDuels.reload(s); for (ServerPlayer p : s.getPlayerList().getPlayers()) cancel(p); w.catalog = next; for (ServerPlayer p : s.getPlayerList().getPlayers()) send(p, ""); } catch (Exception e) { SanctuaryMod.LOGGER.error("Rejected familiar catalogue reload; previous catalogue retained", e); } });
        // Order each tick: duels, each player, techniques, projectiles, then a flush every 100
        // server ticks.
        ServerTickEvents.END_SERVER_TICK.register(s -> { FamiliarDuels.tick(s); for (ServerPlayer p : s.getPlayerList().getPlayers()) tick(p); FamiliarTechniques.tick(s); FamiliarProjectiles.tick(s); if (s.getTickCount() % 100 == 0) flush(s); });
        ServerLifecycleEvents.BEFORE_SAVE.register((s, f, full) -> flush(s)); ServerLifecycleEvents.SERVER_STOPPING.register(s -> { FamiliarDuels.stop(s); flush(s); });
        // Purges the states of this server's players, because the weak keys would only be cleared
        // once those players are collected.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { WORLDS.remove(s); STATES.keySet().removeIf(p -> p.level().getServer() == s); FamiliarTechniques.clear(s); });
        // The disconnecting player leaves any duel, gives up their claim on an individual, and
        // pending bond changes are flushed.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> { FamiliarDuels.disconnect(h.player); release(h.player); flush(s); });
    }
    // A failed write marks the registry unhealthy so no further familiar state is changed
    public static void flush(MinecraftServer s) { World w = world(s); if (w != null && w.healthy) try { w.store.flush(); } catch (Exception e) { w.healthy = false; SanctuaryMod.LOGGER.error("Familiar registry write failed; combat stopped and data retained", e); } }

    // Binds the equipped egg to a stored individual, creating one on first use; true when it may be summoned
    public static boolean prepare(ServerPlayer p) {
        // A running duel is abandoned when the egg now equipped is not the individual this
        // player's side entered with.
        FamiliarDuels.Match duel = FamiliarDuels.match(p); if (duel != null && duel.running() && !Objects.equals(duel.individuals[duel.side(p)], FamiliarIdentity.get(egg(p)))) FamiliarDuels.withdrawing(p);
        World w = world(p.level().getServer()); FamiliarProfile profile = profile(p); if (w == null || !w.healthy || !CompanionService.available(p)) return false;
        // Experience recovery runs before the blocked check, so a block that recovery can lift no
        // longer stops the summon.
        if (profile == null) return false; w.experience.recover(p); ItemStack egg = egg(p); UUID id = FamiliarIdentity.get(egg);
        if (w.experience.blocked(id)) return false;
        // While the combat lock runs, only the individual recorded in LAST_FAMILIAR may be
        // summoned; a fresh egg without an identity is refused too.
        if (p.getAttachedOrElse(COMBAT_LOCK, 0L) > now() && (id == null || !id.toString().equals(p.getAttachedOrElse(LAST_FAMILIAR, "")))) return false;
        // A new bond is written and flushed before the egg receives its identity, so if the write
        // fails the egg stays unassigned; an egg that is marked present but yields no id is
        // refused instead of being given a new one.
        if (id == null) { if (FamiliarIdentity.present(egg)) return false; id = UUID.randomUUID(); CompanionRecord record = CompanionService.record(p); FamiliarBond value = FamiliarBond.create(id, profile, record == null ? 0L : record.readyAt(), p.level().dimension().identifier() + " " + p.blockPosition().toShortString(), p.getUUID()); w.store.put(value); flush(p.level().getServer()); if (!w.healthy) return false; AccessoryAccess.of(p).setItem(AccessoryContainer.FAMILIAR, FamiliarIdentity.assign(egg, id)); p.inventoryMenu.broadcastChanges(); }
        // The stored species must match the species the catalogue gives for the egg, which rejects
        // a bond whose egg now maps to a different profile.
        State state = state(p); FamiliarBond value = w.store.get(id); if (value == null || !value.species().equals(profile.id())) return false;
        // An individual controlled by another player cannot be taken over while that player's
        // combat timer on it is still running.
        if (!value.controller().equals(p.getUUID()) && value.combatUntil() > now()) return false;
        // Switching to a different individual frees the old claim (only if this player still holds
        // it), clears targeting and restarts the journey origin and order.
        if (!Objects.equals(state.individual, id)) { if (p.getAttachedOrElse(COMBAT_LOCK, 0L) > now() && !id.toString().equals(p.getAttachedOrElse(LAST_FAMILIAR, ""))) return false; if (state.individual != null) w.active.remove(state.individual, p.getUUID()); cancel(p); state.individual = id; state.journeyStart = p.position(); state.order = Order.FOLLOW; state.workMode = false; }
        // One player per individual: a claim by someone else refuses the summon, and otherwise
        // this player's claim and LAST_FAMILIAR are recorded.
        UUID claimant = w.active.get(id); if (claimant != null && !claimant.equals(p.getUUID())) return false; w.active.put(id, p.getUUID()); p.setAttached(LAST_FAMILIAR, id.toString());
        // Control moves to this player in the store, but summoning also needs the knockout time
        // elapsed, health above zero and the familiar not recalled.
        if (!value.controller().equals(p.getUUID())) { value = value.controller(p.getUUID()); w.store.put(value); } return value.knockedOutUntil() <= now() && !(value.health() <= 0F) && !value.recalled();
    }

    /**
     * Maximum health comes from the profile, and current health is the stored bond health capped
     * at that maximum, so damage carries over between summons.
     */
    public static void spawned(ServerPlayer p, FamiliarEntity pet) { FamiliarProfile profile = profile(p); FamiliarBond bond = bond(p); if (profile == null || bond == null) return; pet.setPermanentlyInvulnerable(false); pet.getAttribute(Attributes.MAX_HEALTH).setBaseValue(profile.health()); pet.setHealth(Math.min(profile.health(), bond.health())); }
    /**
     * The per-player tick drops targeting when the equipped individual changed or the player is
     * dead or spectating, and forgets the individual only when the egg has no identity or the
     * player is dead.
     */
    public static void tick(ServerPlayer p) { World w = world(p.level().getServer()); if (w == null || !w.healthy) return; w.experience.recover(p); State state = state(p); UUID id = FamiliarIdentity.get(egg(p)); if (!Objects.equals(id, state.individual) || !p.isAlive() || p.isSpectator()) { cancel(p); if (state.individual != null) w.active.remove(state.individual, p.getUUID()); if (id == null || !p.isAlive()) state.individual = null; } FamiliarBond b = bond(p); FamiliarProfile profile = profile(p); if (b == null || profile == null || w.experience.blocked(b.id())) return;
        // Out of combat: revive after knockout, otherwise regenerate slowly
        if (!fighting(p) && p.isAlive()) { if (b.health() <= 0F && b.knockedOutUntil() <= now()) update(p, b.health(profile.health() * .3F, 0)); else if (p.tickCount % 100 == 0 && b.knockedOutUntil() == 0 && b.health() < profile.health()) { update(p, b.health(Math.min(profile.health(), b.health() + 1F), 0)); FamiliarEntity pet = FamiliarService.active(p); if (pet != null) pet.setHealth(bond(p).health()); } if (state.target != null) { state.target = null; state.order = Order.FOLLOW; cancel(p); } }
        // FamiliarBrain sees the live pet every tick, including during combat.
        FamiliarEntity pet = FamiliarService.active(p); if (pet != null && pet.isAlive()) FamiliarBrain.observe(pet);
        // Every 100 ticks, a familiar that has come 128 blocks or more from where its journey
        // started records a "journey" memory at the player's current position.
        if (pet != null && pet.isAlive() && p.tickCount % 100 == 0 && state.journeyStart != null && p.position().distanceToSqr(state.journeyStart) >= 128 * 128) { FamiliarBond next = bond(p).remember("journey", p.level().dimension().identifier() + " " + p.blockPosition().toShortString()); update(p, next); }
        // The client gets an empty-message status refresh once a second.
        if (p.tickCount % 20 == 0) send(p, ""); }
    /**
     * Unlike cancel, release removes the whole State, and the claim is dropped only if it still
     * maps to this player.
     */
    public static void release(ServerPlayer p) { World w = world(p.level().getServer()); State state = STATES.remove(p); if (w != null && state != null && state.individual != null) w.active.remove(state.individual,p.getUUID()); if (state != null) state.cast = null; }
    /**
     * Clears targets, evasion, guard and cast but keeps the order and protected target, so a
     * cancelled PROTECT order still protects.
     */
    public static void cancel(ServerPlayer p) { State s = state(p); s.cast = null; s.guard = null; s.target = null; s.explicitTarget = false; s.threat = null; s.evadeUntil = 0; s.unreachable = null; s.retryAfter = 0; FamiliarTechniques.cancel(p); }
    /**
     * Stamps the same expiry on the in-memory state, the player attachment and the bond; a hit at
     * now()=1,000 makes each read 16,000.
     */
    public static void combat(ServerPlayer p) { long until = now() + COMBAT_MILLIS; state(p).playerCombatUntil = until; p.setAttached(COMBAT_LOCK, until); FamiliarBond b = bond(p); if (b != null) update(p, b.combat(until)); }
    /**
     * Resolves the stored target and returns null once it has left the level, is not living or is
     * no longer an enemy.
     */
    public static LivingEntity target(ServerPlayer p) { UUID id = state(p).target; return id != null && p.level().getEntity(id) instanceof LivingEntity e && enemy(p, e) ? e : null; }

    /**
     * A duel's verdict, when it gives one, overrides every other rule.
     */
    public static boolean enemy(ServerPlayer p, LivingEntity e) { Boolean duel = FamiliarDuels.enemy(p, e); if (duel != null) return duel;
        // Another player's familiar is hostile only when its owner is an enemy of this player.
        if (e instanceof FamiliarEntity pet) return pet.owner() != null && pet.owner() != p && CompanionWorld.enemy(p, pet.owner());
        // A neutral mob becomes an enemy once it targets the player or their pet, unless it is
        // dead, invulnerable, spectating, allied, tamed or carried together with the player.
        if (e instanceof NeutralMob && e instanceof Mob mob && mob.getTarget() != null && (mob.getTarget() == p || mob.getTarget() == FamiliarService.active(p)) && e.isAlive() && !e.isInvulnerable() && !e.isSpectator() && !p.isAlliedTo(e) && !(e instanceof TamableAnimal tame && tame.isTame()) && !CarryService.pair(p,e)) return true;
        return CompanionWorld.enemy(p, e); }
    /**
     * Checks the level first, since line of sight is only meaningful in one level.
     */
    public static boolean sight(FamiliarEntity pet, Entity target) { return target.level() == pet.level() && pet.hasLineOfSight(target); }
    /**
     * Reach limits: the pet within 32 blocks of the target, the target within 24 of the owner, and
     * the claim at the target's position must allow "attack".
     */
    public static boolean mayHit(FamiliarEntity pet, LivingEntity target) { ServerPlayer p = pet.owner(); return p != null && active(p) && enemy(p, target) && pet.distanceToSqr(target) <= 32 * 32 && target.distanceToSqr(p) <= 24 * 24 && CompanionWorld.permitted(p, target.blockPosition(), "attack"); }
    public static void engage(ServerPlayer p, LivingEntity target, boolean defend) { engage(p, target, defend, true); }
    /**
     * An automatic engagement never replaces a living explicit target, and re-engaging the same
     * target keeps its explicit flag. A new target drops automatic casts aimed elsewhere,
     * backdates lastRepath by ten ticks and restarts progress tracking from the current distance.
     * Explicit orders clear protection, while automatic ones keep a PROTECT order. Defending
     * against a training target adds a "defence" memory.
     */
    private static void engage(ServerPlayer p, LivingEntity target, boolean defend, boolean explicit) { if (!active(p) || !enemy(p, target) || target.distanceToSqr(p) > 24 * 24) return; FamiliarEntity pet = FamiliarService.active(p); if (pet == null || bond(p).recalled() || !mayHit(pet, target)) return; State s = state(p); if (!explicit && s.explicitTarget && target(p) != null) return; boolean changed = !Objects.equals(s.target, target.getUUID()); s.explicitTarget = explicit || (!changed && s.explicitTarget); s.target = target.getUUID(); s.threat = null; s.evadeUntil = 0; if (changed) { if (s.cast != null && s.cast.automatic && !Objects.equals(s.cast.target, target.getUUID())) s.cast = null; s.lastRepath = p.tickCount - 10; s.progressAt = s.lastSeen = p.tickCount; s.bestDistance = pet.distanceTo(target); } if (explicit) { s.workMode = false; s.order = Order.ENGAGE; s.protectedEntity = null; s.protectedPoint = null; } else if (s.order != Order.PROTECT) s.order = Order.ENGAGE; combat(p); if (defend && trainingTarget(target)) update(p, bond(p).remember("defence", target.getType().toShortString())); }
    // Reacts on its own to a trigger; when unwilling to fight back after being hurt, it evades the attacker instead
    public static void automatic(ServerPlayer p, LivingEntity target, FamiliarPersonality.Trigger trigger) { if (!active(p) || target == null || !enemy(p, target)) return; FamiliarEntity pet = FamiliarService.active(p); State s = state(p); boolean defending = trigger == FamiliarPersonality.Trigger.OWNER_HURT || trigger == FamiliarPersonality.Trigger.PET_HURT; if (pet == null || s.workMode || pet.isVehicle() || CarryService.carried(pet) || FamiliarDuels.fighting(p) || (!defending && p.tickCount < s.automaticAfter) || s.explicitTarget && target(p) != null) return; boolean orderedGuard = s.order == Order.PROTECT && (defending || trigger == FamiliarPersonality.Trigger.GUARD_INTRUDER); if (!FamiliarPersonality.of(bond(p)).responds(trigger) && !orderedGuard || !FamiliarBrain.inTerritory(p, target)) { if (trigger == FamiliarPersonality.Trigger.PET_HURT || trigger == FamiliarPersonality.Trigger.OWNER_HURT) { s.threat = target.getUUID(); s.evadeUntil = p.tickCount + 80; s.lastRepath = p.tickCount - 10; } return; } if (!defending && Objects.equals(s.unreachable, target.getUUID()) && p.tickCount < s.retryAfter) return; engage(p, target, defending, false); }
    /**
     * Players, familiars and entities tagged sanctuary:no_familiar_training are excluded from
     * training memories.
     */
    public static boolean trainingTarget(LivingEntity target) { return !(target instanceof Player) && !(target instanceof FamiliarEntity) && !target.entityTags().contains("sanctuary:no_familiar_training"); }

    /**
     * An owner hurt by a living attacker triggers their own pet and every player protecting them,
     * each as OWNER_HURT.
     */
    public static void damageEvent(LivingEntity target, DamageSource source, float lost) { if (lost <= 0F) return; if (target instanceof ServerPlayer p && source.getEntity() instanceof LivingEntity attacker) { if (active(p) && enemy(p, attacker)) combat(p); automatic(p, attacker, FamiliarPersonality.Trigger.OWNER_HURT); for (ServerPlayer ally : p.level().getServer().getPlayerList().getPlayers()) if (Objects.equals(state(ally).protectedEntity, p.getUUID())) automatic(ally, attacker, FamiliarPersonality.Trigger.OWNER_HURT); }
        // Hits made while a technique is resolving are skipped, so technique damage neither sets
        // lastPlayerHit nor triggers another automatic reaction.
        if (source.getEntity() instanceof ServerPlayer attackingPlayer && FamiliarTechniques.current() == null) { state(attackingPlayer).lastPlayerHit = attackingPlayer.tickCount; if (active(attackingPlayer) && enemy(attackingPlayer, target)) combat(attackingPlayer); automatic(attackingPlayer, target, FamiliarPersonality.Trigger.OWNER_ATTACK); } }

    /**
     * Returning false rejects the damage entirely; non-finite or non-positive amounts and a
     * missing or inactive owner never count, and burning marks the pet's own daylight fire.
     */
    public static boolean hurt(FamiliarEntity pet, DamageSource source, float amount) { ServerPlayer p = pet.owner(); if (p == null || !active(p) || amount <= 0F || !Float.isFinite(amount)) return false; Entity attacker = source.getEntity(); boolean burning = attacker == null && pet.burnsInDaylight() && source.is(DamageTypes.ON_FIRE);
        // During a duel outside an arena, only hits from the rival familiar count, and they also
        // target it. Hostility is judged before a familiar attacker is swapped for its owner, and
        // friendly hits are dropped. Damage is divided by the level scale: 10 at scale 2 takes 5
        // off 8 health, leaving 3. At zero the pet is kept at 0.01 until it is discarded, and the
        // bond records a 90-second knockout.
        if (Boolean.FALSE.equals(Arenas.damageAllowed(pet, source))) return false; if (FamiliarDuels.fighting(p) && !Arenas.running(p) && !burning) { if (attacker instanceof FamiliarEntity rival && rival.owner() != null && Boolean.TRUE.equals(FamiliarDuels.enemy(p, rival))) engage(p, rival, false); else return false; } boolean hostile = attacker instanceof LivingEntity living && enemy(p, living); if (attacker instanceof FamiliarEntity familiar) attacker = familiar.owner(); if (attacker instanceof LivingEntity living && !hostile && !enemy(p, living)) return false; if (!FamiliarDuels.fighting(p) && attacker instanceof LivingEntity living) automatic(p, living, FamiliarPersonality.Trigger.PET_HURT); state(p).cast = null; state(p).lastHurt = p.tickCount; combat(p); float scale = FamiliarLevels.health(bond(p)); float damage = FamiliarTechniques.incoming(pet, source, amount) / scale, health = Math.max(0F, pet.getHealth() - damage); if (damage <= 0F) return false; if (FamiliarTechniques.current() != null) FamiliarDuels.hit(FamiliarTechniques.current(), Math.min(pet.getHealth(), damage) * scale); update(p, bond(p).health(health, health <= 0 ? now() + KO_MILLIS : 0)); pet.setHealth(health > 0 ? health : .01F); pet.animateHurt(source.getSourcePosition() == null ? 0 : p.getYRot()); p.level().broadcastDamageEvent(pet, source); if (attacker != null) { Vec3 dir = pet.position().subtract(attacker.position()).normalize(); pet.setDeltaMovement(pet.getDeltaMovement().add(dir.x * .25,.15, dir.z * .25)); pet.syncVelocity = true; } if (health <= 0) { cancel(p); pet.discard(); send(p, "knocked_out"); FamiliarDuels.knockedOut(p); flush(p.level().getServer()); } return true; }

    /**
     * Feeding heals by the food's nutrition, at most 6, and then waits 10 seconds; a knocked-out
     * familiar instead has its knockout cut by 20 seconds (never before now) with a 20-second
     * wait, and this is refused in combat or at full health.
     */
    public static boolean care(ServerPlayer p, ItemStack food) { if (Arenas.running(p) && !Arenas.match(p).rules.supplies()) return false; FamiliarBond b = bond(p); FamiliarProfile profile = profile(p); FoodProperties nutrition = food.get(DataComponents.FOOD); if (!active(p) || b == null || profile == null || nutrition == null || nutrition.nutrition() < 1 || b.careAt() > now()) return false; if (b.health() >= profile.health() && b.knockedOutUntil() == 0) return false; if (b.health() <= 0F && fighting(p)) return false; if (!p.isCreative()) food.shrink(1); if (b.health() <= 0F) update(p, b.health(0F, Math.max(now(), b.knockedOutUntil() - 20_000)).care(now() + 20_000)); else { update(p, b.health(Math.min(profile.health(), b.health() + Math.min(6, nutrition.nutrition())), 0).care(now() + 10_000)); FamiliarEntity pet = FamiliarService.active(p); if (pet != null) pet.setHealth(bond(p).health()); } send(p, "fed"); return true; }
    /**
     * Refresh and other actions have separate three-tick rate limits, and duel actions work even
     * without an active familiar. Successful signature, variant, work and care actions leave the
     * switch and end with the empty refresh send; signature and variant both turn work mode off,
     * and signature clears the variant flag.
     */
    public static void command(ServerPlayer p, String action) { State s = state(p); if (action.equals("refresh")) { if (p.tickCount - s.lastRefresh < 3) return; s.lastRefresh = p.tickCount; send(p, active(p) ? "" : "unavailable"); return; } if (p.tickCount - s.lastRequest < 3) return; s.lastRequest = p.tickCount; if (action.equals("duel_open")) { FamiliarDuels.open(p); return; } if (action.equals("duel_invite")) { LivingEntity other = FamiliarTechniques.aim(p, 12, e -> e instanceof ServerPlayer); send(p, FamiliarDuels.invite(p, other instanceof ServerPlayer player ? player : null)); FamiliarDuels.open(p); return; } if (!active(p)) { send(p, "unavailable"); return; } FamiliarBond b = bond(p); FamiliarEntity pet = FamiliarService.active(p); switch (action) { case "recall" -> { FamiliarDuels.withdrawing(p); cancel(p); update(p, b.recall(true)); if (pet != null) pet.discard(); send(p, "recalled"); return; } case "follow" -> { follow(p); send(p, "order.following"); return; } case "quick" -> { LivingEntity aim = FamiliarTechniques.aim(p, 24, e -> enemy(p, e)); if (aim == null) { follow(p); send(p, "order.following"); } else send(p, attackOrder(p, aim)); return; } case "engage" -> { LivingEntity aim = FamiliarTechniques.aim(p, 24, e -> enemy(p, e)); send(p, aim == null ? "no_target" : attackOrder(p, aim)); return; } case "protect" -> { cancel(p); s.order = Order.PROTECT; s.workMode = false; s.automaticAfter = 0; LivingEntity ally = FamiliarTechniques.aim(p, 12, e -> FamiliarTechniques.ally(p, e)); s.protectedEntity = ally == null ? p.getUUID() : ally.getUUID(); s.protectedPoint = null; if (p.isShiftKeyDown()) { BlockHitResult hit = CompanionWorld.block(p, 12, false); if (hit != null) { s.protectedPoint = hit.getLocation(); s.protectedEntity = null; } } update(p, b.recall(false)); send(p, "order.protecting"); return; } case "signature", "variant", "work" -> { if (fighting(p)) { send(p, "in_combat"); return; } if (action.equals("work") && !CompanionService.record(p).unlocked() && !ProgressionService.canOperate(p)) { send(p, "work_locked"); return; } if (action.equals("variant") && (!b.learned() || !CompanionService.record(p).unlocked())) { send(p, "variant_locked"); return; } s.workMode = action.equals("work"); update(p, b.variant(action.equals("variant"))); } case "care" -> { if (!care(p, p.getMainHandItem())) { send(p, "need_food"); return; } } default -> { send(p, "refused"); return; } } send(p, ""); }
    /**
     * Reports "order.attacking" only if engage really made this the explicit target; a silent
     * refusal inside engage gives "no_target".
     */
    private static String attackOrder(ServerPlayer p, LivingEntity target) { if (bond(p).recalled()) return "recalled"; FamiliarEntity pet = FamiliarService.active(p); if (pet == null) return "no_familiar"; if (pet.isVehicle() || CarryService.carried(pet)) return "order.cannot_move"; if (!mayHit(pet, target)) return "blocked"; engage(p, target, false); return state(p).explicitTarget && target == target(p) ? "order.attacking" : "no_target"; }
    /**
     * After a follow order, non-defensive automatic reactions are held off for 100 ticks, and the
     * pet's navigation and aggression stop at once.
     */
    private static void follow(ServerPlayer p) { cancel(p); State s = state(p); s.order = Order.FOLLOW; s.protectedEntity = null; s.protectedPoint = null; s.automaticAfter = p.tickCount + 100; update(p, bond(p).recall(false)); FamiliarEntity pet = FamiliarService.active(p); if (pet != null) { pet.getNavigation().stop(); pet.setAggressive(false); } }
    /**
     * Work mode is handed to companion activation unless in combat; otherwise the cooldown uses
     * the later of the bond's and the companion record's readyAt, and the technique is the variant
     * or signature chosen by the bond's flag.
     */
    public static String activate(ServerPlayer p) { if (!active(p)) return "unavailable"; FamiliarBond b = bond(p); State s = state(p); if (s.workMode) return fighting(p) ? "in_combat" : "work." + CompanionService.activate(p, -1); if (b.health() <= 0F) return "knocked_out"; if (b.recalled()) return "recalled"; if (Math.max(b.readyAt(), CompanionService.record(p).readyAt()) > now()) return "cooldown"; FamiliarEntity pet = FamiliarService.active(p); if (pet == null) return "no_familiar"; FamiliarProfile profile = profile(p); return FamiliarTechniques.begin(pet, b.variant() ? profile.variant() : profile.signature(), false); }
    /**
     * Message keys sent to the client and label keys share the "sanctuary.familiar." translation
     * prefix.
     */
    public static void send(ServerPlayer p, String message) { FamiliarNetwork.send(p, message); } public static Component label(String key, Object... args) { return Component.translatable("sanctuary.familiar." + key, args); }
}
