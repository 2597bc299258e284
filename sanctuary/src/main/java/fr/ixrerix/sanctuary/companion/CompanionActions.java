/*
 * Turns a companion type into a two-phase action: prepare checks preconditions without changing
 * the world and returns either a failure reason or a commit Runnable for the caller to run later.
 * Follow-ups that outlast the commit are Job objects kept per player in JOBS. tick(server)
 * advances them once per server tick and drops each job when its own tick returns false or when
 * valid() fails. Armed mode is a separate per-player record in ARMED, read through
 * armed/consumeArmed and expired by tick. cancel and clear discard both kinds of state for one
 * player or one server.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.progression.ProgressEffects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;

/**
 * Active companion gestures.
 *
 * <p>Prepared actions are validated without side effects before an action key falls. All follow-ups are owned
 * jobs, so swapping or losing the companion cannot leave delayed scans, leaps, or effects running invisibly.</p>
 */
public final class CompanionActions {
    /**
     * Static holder only; there are no instances.
     */
    private CompanionActions() {
    }

    /** Validated plan; {@code commit} applies it. */
    public record Prepared(boolean success, String reason, Runnable commit) {
        /**
         * Success carries an empty reason.
         */
        public static Prepared yes(Runnable action) { return new Prepared(true, "", action); }
        /**
         * Failures carry a no-op commit, so running commit on a failed plan changes nothing.
         */
        public static Prepared no(String reason) { return new Prepared(false, reason, () -> {}); }
    }

    /**
     * A follow-up step that runs while its tick returns true. The level and start tick are
     * captured when the commit builds it, not when the action was prepared.
     */
    private abstract static class Job {
        final ServerPlayer player;
        final CompanionType type;
        final net.minecraft.server.level.ServerLevel level;
        final int start;
        Job(ServerPlayer p, CompanionType type) {
            // start is the server tick count at construction; subclasses measure age as the
            // current count minus start.
            player = p; this.type = type; level = p.level(); start = level.getServer().getTickCount();
        }
        /**
         * Return true to stay queued, false to be removed after this call.
         */
        abstract boolean tick();
        /**
         * Checked before every tick. A dimension change, an unavailable companion or a different
         * equipped type removes the job without calling its tick.
         */
        final boolean valid() {
            return player.level() == level && CompanionService.available(player)
                    && CompanionService.equipped(player) == type;
        }
    }

    /**
     * Weak keys, so a player object no longer referenced elsewhere stops holding its job list;
     * lists are created on demand by job().
     */
    private static final Map<ServerPlayer, List<Job>> JOBS = new WeakHashMap<>();
    /**
     * At most one armed record per player; arming again replaces the previous one.
     */
    private static final Map<ServerPlayer, Armed> ARMED = new WeakHashMap<>();

    /** Temporary armed mode, tied to the weapon held when it was granted. */
    public record Armed(CompanionType type, int until, net.minecraft.world.item.ItemStack weapon,
            CompanionCombat.Cast cast) {
    }

    /**
     * Dispatch only; selection is used only by VILLAGER. Several types share a handler, for
     * example guard for TURTLE and IRON_GOLEM. The enum switch expression has no default, so every
     * constant needs a case for this to compile.
     */
    public static Prepared prepare(ServerPlayer p, CompanionType type, int selection) {
        return switch (type) {
            case AXOLOTL -> CompanionGestures.heal(p);
            case FROG -> tongue(p);
            case SALMON -> CompanionCooperation.waterDash(p);
            case PUFFERFISH -> effect(p, CompanionEffects.Kind.PUFFER, 100, 2.0F);
            case TROPICAL_FISH -> CompanionQueries.beacon(p);
            case DOLPHIN -> sillage(p);
            case CHICKEN -> glide(p, 60);
            case WITCH -> CompanionGestures.potion(p);
            case ALLAY -> CompanionGestures.gather(p);
            case PARROT -> imitate(p);
            case BEE -> CompanionWork.pollinate(p);
            case ZOMBIE_VILLAGER -> CompanionCooperation.resuscitate(p);
            case DROWNED -> CompanionCooperation.rally(p, CompanionZones.Kind.ANCHOR, 120);
            // The width limit of 1.5 excludes large enemies; fear itself applies the enemy and
            // boss tests again.
            case CAT -> fear(p, 5.0, 4, e -> CompanionWorld.enemy(p, e) && !CompanionWorld.boss(e)
                    && e.getBbWidth() <= 1.5F, 40);
            // Zero damage means no windup; collect makes the dash pick up one item at its end.
            case FOX -> dash(p, type, 3.0, 0.15F, 0.0F, 1, true);
            case RABBIT -> CompanionGestures.jump(p, true);
            case TURTLE -> CompanionGestures.guard(p);
            case COW -> CompanionWork.milk(p);
            case MOOSHROOM -> CompanionCooperation.soups(p);
            case SHEEP -> CompanionGestures.cushion(p);
            case BAT -> CompanionQueries.sonar(p, 12, 3, 120);
            case OCELOT -> sideStep(p);
            case HORSE -> CompanionCooperation.mountedRush(p, 4.0, 0.12);
            case SKELETON_HORSE -> walkFluid(p, false);
            case ZOMBIE_HORSE -> mountEndurance(p);
            case PIG -> CompanionQueries.forage(p);
            case ZOMBIFIED_PIGLIN -> offering(p);
            case ENDERMITE -> teleport(p, 3, 0);
            case POLAR_BEAR -> CompanionCooperation.rally(p, CompanionZones.Kind.SANCTUARY, 80);
            case LLAMA -> CompanionNativePowers.spit(p);
            case TRADER_LLAMA -> convoy(p);
            case WOLF -> pack(p);
            case ARMADILLO -> effect(p, CompanionEffects.Kind.SHELL, 60, 0.4F);
            case PANDA -> roll(p);
            // Any positive damage adds a windup: 10 ticks here, 15 for ZOGLIN, whose dash can also
            // strike up to 3 enemies.
            case HOGLIN -> dash(p, type, 4.0, 0.12F, 4.0F, 1, false);
            case ZOGLIN -> dash(p, type, 5.0, 0.1F, 4.0F, 3, false);
            case BLAZE -> CompanionNativePowers.fire(p, type);
            case GHAST -> CompanionNativePowers.fire(p, type);
            case ENDER_DRAGON -> CompanionNativePowers.fire(p, type);
            case WITHER -> CompanionNativePowers.fire(p, type);
            case MAGMA_CUBE -> magma(p);
            case STRIDER -> walkFluid(p, true);
            case BREEZE -> CompanionNativePowers.wind(p);
            case PIGLIN -> CompanionTrades.barter(p);
            // Any main-hand item carrying the WEAPON data component qualifies.
            case PIGLIN_BRUTE -> p.getMainHandItem().has(net.minecraft.core.component.DataComponents.WEAPON)
                    ? effect(p, CompanionEffects.Kind.PARRY, 20, 0.4F) : Prepared.no("need_weapon");
            case CAMEL -> CompanionCooperation.mountedRush(p, 5.0, 0.25);
            case SNIFFER -> CompanionQueries.archaeology(p);
            case VILLAGER -> CompanionTrades.batch(p, selection);
            case IRON_GOLEM -> CompanionGestures.guard(p);
            case COPPER_GOLEM -> CompanionCooperation.distribute(p);
            case SNOW_GOLEM -> snow(p);
            // The BOW argument makes arm require both a held bow and available ammunition.
            case BOGGED, PARCHED, STRAY -> arm(p, type, net.minecraft.world.item.Items.BOW, 160);
            // A null weapon accepts any non-empty main-hand item.
            case CAVE_SPIDER, WITHER_SKELETON -> arm(p, type, null, 120);
            case SPIDER -> climb(p);
            case CREEPER -> CompanionNativePowers.creeper(p);
            case GUARDIAN -> beam(p);
            case SQUID -> CompanionGestures.zone(p, CompanionZones.Kind.INK, 4.0, 2.0, 80);
            case GLOW_SQUID -> CompanionQueries.beacon(p);
            case CREAKING -> CompanionGestures.zone(p, CompanionZones.Kind.ROOTS, 6.0, 2.0, 60);
            case COD -> CompanionCooperation.bubble(p);
            case DONKEY -> CompanionGestures.unload(p);
            case ENDERMAN -> CompanionCooperation.portal(p);
            case GOAT -> dash(p, type, 3.0, 0.12F, 2.0F, 1, false);
            case HAPPY_GHAST -> CompanionGestures.zone(p, CompanionZones.Kind.SUPPORT, 4.0, 1.5, 120);
            case HUSK -> CompanionGestures.zone(p, CompanionZones.Kind.DUST, 4.0, 2.0, 80);
            case MULE -> CompanionCooperation.delivery(p);
            case NAUTILUS -> CompanionGestures.zone(p, CompanionZones.Kind.AIR, 6.0, 2.0, 120);
            case PHANTOM -> glide(p, 120);
            case SLIME -> CompanionSlimeBlock.prepare(p);
            case SULFUR_CUBE -> CompanionGestures.zone(p, CompanionZones.Kind.ACID, 6.0, 2.0, 80);
            case CAMEL_HUSK -> dash(p, type, 6.0, 0.2F, 0.0F, 1, false);
            case SKELETON -> arm(p, type, net.minecraft.world.item.Items.BOW, 160);
            case TADPOLE -> CompanionQueries.bank(p);
            case ZOMBIE -> healFood(p, false);
            // arm checks ammunition only for BOW, so a held crossbow is enough here.
            case PILLAGER -> arm(p, type, net.minecraft.world.item.Items.CROSSBOW, 160);
            case SILVERFISH -> CompanionQueries.cavity(p);
            case WANDERING_TRADER -> CompanionTrades.share(p);
            // Although the weapon argument is null, arm requires an item tagged as an axe for
            // VINDICATOR.
            case VINDICATOR -> arm(p, type, null, 120);
            case ELDER_GUARDIAN -> CompanionCooperation.rally(p, CompanionZones.Kind.SANCTUARY, 120);
            case EVOKER -> fangs(p);
            case RAVAGER -> dash(p, type, 6.0, 0.1F, 5.0F, 3, false);
            case SHULKER -> CompanionNativePowers.shulker(p);
            case VEX -> CompanionWork.spectralHand(p);
            case ZOMBIE_NAUTILUS -> CompanionCooperation.extraction(p);
            case WARDEN -> CompanionNativePowers.sonic(p);
        };
    }

    /**
     * Appends to the player's live list. tick iterates over copies, so a job added to a list that
     * is already being walked is not ticked until the next server tick.
     */
    private static void job(Job job) { JOBS.computeIfAbsent(job.player, p -> new ArrayList<>()).add(job); }

    /**
     * Discards pending jobs and armed mode without running them and without the interrupted
     * message.
     */
    public static void cancel(ServerPlayer p) { JOBS.remove(p); ARMED.remove(p); }

    /**
     * Matches players by the server owning their current level.
     */
    public static void clear(net.minecraft.server.MinecraftServer s) {
        JOBS.keySet().removeIf(p -> p.level().getServer() == s);
        ARMED.keySet().removeIf(p -> p.level().getServer() == s);
    }

    /**
     * Works on copies of the entry set and of each list so that removing entries does not break
     * iteration.
     */
    public static void tick(net.minecraft.server.MinecraftServer s) {
        for (var entry : new ArrayList<>(JOBS.entrySet())) {
            if (entry.getKey().level().getServer() != s) continue;
            // Because of short-circuiting, an invalid job is removed without ticking, while a
            // valid job that returns false is removed after its final tick.
            for (Job task : new ArrayList<>(entry.getValue())) if (!task.valid() || !task.tick()) entry.getValue().remove(task);
            // Empty lists are dropped, so only players with pending work stay in the map.
            if (entry.getValue().isEmpty()) JOBS.remove(entry.getKey());
        }
        // The held-stack test uses identity, so switching to another slot holding the same item
        // still ends armed mode. The time test uses >, which matches armed() still accepting the
        // tick equal to until.
        ARMED.entrySet().removeIf(e -> e.getKey().level().getServer() == s && (!CompanionService.available(e.getKey())
                || CompanionService.equipped(e.getKey()) != e.getValue().type() || s.getTickCount() > e.getValue().until()
                || e.getKey().getMainHandItem() != e.getValue().weapon()));
    }

    /**
     * No precondition: the plan always succeeds and applies the effect to the player.
     */
    private static Prepared effect(ServerPlayer p, CompanionEffects.Kind kind, int ticks, float value) {
        return Prepared.yes(() -> CompanionEffects.add(p, p, kind, ticks, value));
    }

    /** Open a readable windup that is cancelled by damage and validates again at release. */
    public static Prepared delayed(ServerPlayer p, int ticks, Runnable action, java.util.function.BooleanSupplier valid) {
        // The type and the last-hurt marker are captured at prepare time. Damage taken between
        // prepare and commit therefore interrupts the windup on its first tick.
        CompanionType type = CompanionService.equipped(p);
        int hurt = CompanionService.runtime(p).lastHurt;
        return Prepared.yes(() -> {
            // The chime is lower for legendary companions: pitch 0.6 instead of 1.2.
            p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                    0.8F, type.rarity == CompanionType.Rarity.LEGENDARY ? 0.6F : 1.2F);
            job(new Job(p, type) {
                @Override boolean tick() {
                    // Any change to lastHurt since prepare, or a false result from the caller's
                    // check, ends the windup with a message and never runs the action.
                    if (CompanionService.runtime(p).lastHurt != hurt || !valid.getAsBoolean()) {
                        p.sendOverlayMessage(CompanionService.label("interrupted"));
                        return false;
                    }
                    // Example: ticks = 20 keeps returning true while age is below 20, shows
                    // particles at ages 0, 4, 8 and so on, and runs the action once age reaches
                    // 20.
                    int age = level.getServer().getTickCount() - start;
                    if (age % 4 == 0) level.sendParticles(ParticleTypes.ENCHANT, p.getX(), p.getY() + 1.0,
                            p.getZ(), 5, 0.35, 0.3, 0.35, 0.05);
                    // The action runs exactly once, after which the job ends.
                    if (age < ticks) return true; action.run(); return false;
                }
            });
        });
    }

    /**
     * The player must be airborne at prepare. The commit resets fall distance before the glide
     * starts.
     */
    private static Prepared glide(ServerPlayer p, int ticks) {
        if (p.onGround()) return Prepared.no("need_airborne");
        return Prepared.yes(() -> { p.fallDistance = 0.0; CompanionEffects.add(p, p, CompanionEffects.Kind.GLIDE, ticks, 0.0F); });
    }

    /**
     * With aquatic false, the only value passed here, the target is forced to the player. The ally
     * list decides the target only when aquatic is true: the player first if present, otherwise
     * the first listed ally.
     */
    private static Prepared healFood(ServerPlayer p, boolean aquatic) {
        if (aquatic && !p.isInWater()) return Prepared.no("need_water");
        var targets = CompanionWorld.allies(p, 4.0, 4, true).stream().filter(t -> t.getHealth() < t.getMaxHealth()
                && CompanionEffects.canRecover(t, false)).toList();
        var best = targets.stream().filter(t -> t == p).findFirst().orElse(targets.isEmpty() ? null : targets.getFirst());
        if (!aquatic) best = p;
        // Checked again because the forced target may be at full health or unable to recover.
        if (best == null || best.getHealth() >= best.getMaxHealth() || !CompanionEffects.canRecover(best, false)) return Prepared.no("no_effect");
        // Food is checked here, but one level is removed only if recovery reports success at
        // commit.
        if (p.getFoodData().getFoodLevel() < 1) return Prepared.no("need_food");
        ServerPlayer target = best;
        // The heal lasts 80 ticks when aquatic and 100 otherwise.
        return Prepared.yes(() -> { if (CompanionEffects.recovery(p, target, false)) { p.getFoodData().setFoodLevel(
                p.getFoodData().getFoodLevel() - 1); CompanionEffects.add(p, target, CompanionEffects.Kind.HEAL,
                aquatic ? 80 : 100, 1.0F); } });
    }

    /**
     * The caller's predicate is combined with the enemy and non-boss tests. At most max targets
     * are taken, and the list is fixed at prepare time.
     */
    private static Prepared fear(ServerPlayer p, double radius, int max, java.util.function.Predicate<LivingEntity> predicate, int ticks) {
        List<LivingEntity> targets = CompanionWorld.targets(p, radius, max, e -> CompanionWorld.enemy(p, e)
                && predicate.test(e) && !CompanionWorld.boss(e), true);
        return targets.isEmpty() ? Prepared.no("no_target") : Prepared.yes(() -> targets.forEach(t ->
                CompanionEffects.fear(p, t, ticks, p.position(), false)));
    }

    /**
     * Checks in priority order: an aimed item within 6 blocks, then a sneaking eligible player,
     * then a small enemy. The first match decides the plan.
     */
    private static Prepared tongue(ServerPlayer p) {
        var item = CompanionQueries.aimedItem(p, 6);
        // Pulls the item toward a point half a block above the player at speed 0.65. syncVelocity
        // sends the new motion to clients.
        if (item != null) return Prepared.yes(() -> { item.setDeltaMovement(p.position().add(0, 0.5, 0)
                .subtract(item.position()).normalize().scale(0.65)); item.syncVelocity = true; });
        // Only players who are sneaking and pass the zone eligibility check can be pulled.
        LivingEntity friend = CompanionWorld.aimed(p, 6, e -> e instanceof ServerPlayer sp && (sp.isShiftKeyDown()
                && CompanionZones.eligible(p, sp)));
        if (friend instanceof ServerPlayer sp) {
            // Points from the friend toward the user. The vertical part is dropped at launch, so
            // the pull is flat.
            Vec3 direction = p.position().subtract(sp.position());
            var budget = CompanionBudget.state(sp);
            // A spent horizontal budget above 5.0 fails, since 5.0 plus this 3.0 launch equals the
            // 8.0 horizontal cap used by motion and teleport.
            if (budget == null || sp.isPassenger() || sp.isVehicle() || budget.horizontal() > 5.0)
                return Prepared.no("flight_spent");
            // The commit charges the friend's budget again and launches only if that charge
            // succeeds.
            return Prepared.yes(() -> { if (CompanionBudget.movement(sp, 3.0, 0.0, false))
                    CompanionFlight.launch(sp, new Vec3(direction.x, 0.0, direction.z).normalize(), 3.0, 0.0); });
        }
        // Only non-boss enemies narrower than one block can be tugged.
        LivingEntity target = CompanionWorld.aimed(p, 6, e -> CompanionWorld.enemy(p, e)
                && e.getBbWidth() < 1.0F && !CompanionWorld.boss(e));
        if (target == null) return Prepared.no("no_target");
        return Prepared.yes(() -> CompanionCombat.push(p, target, p.position().subtract(target.position())
                .normalize().scale(0.3)));
    }

    /**
     * Needs a block hit within 2 blocks on a side face. A top or bottom face counts as no wall.
     */
    private static Prepared climb(ServerPlayer p) {
        var hit = CompanionWorld.block(p, 2, false);
        if (hit == null || hit.getDirection().getAxis() == net.minecraft.core.Direction.Axis.Y) return Prepared.no("need_wall");
        return effect(p, CompanionEffects.Kind.CLIMB, 80, 2.0F);
    }

    /**
     * Requires being in water, permission to swim and a food level above 6.
     */
    private static Prepared sillage(ServerPlayer p) {
        if (!p.isInWater() || !ProgressEffects.canSwim(p) || p.getFoodData().getFoodLevel() <= 6)
            return Prepared.no("need_swimming");
        return Prepared.yes(() -> CompanionCooperation.wake(p));
    }

    /**
     * (-z, 0, x) rotates the horizontal look a quarter turn, for example look (1, 0, 0) gives (0,
     * 0, 1). Looking straight up or down leaves a near-zero vector, which motion rejects as
     * no_target. The type comes from the equipped companion.
     */
    private static Prepared sideStep(ServerPlayer p) {
        return motion(p, CompanionService.equipped(p), 3.0, 0.0F, 0.0F, 1, false,
                new Vec3(-p.getLookAngle().z, 0.0, p.getLookAngle().x).normalize(), 0);
    }

    /**
     * Validates the dash first and returns its failure unchanged.
     */
    private static Prepared roll(ServerPlayer p) {
        Prepared action = dash(p, CompanionType.PANDA, 3.0, 0.08F, 0.0F, 1, false);
        if (!action.success()) return action;
        // The dash commit only queues movement, so the guard and the push below happen at once,
        // before the player moves.
        return Prepared.yes(() -> { action.commit().run();
            CompanionEffects.add(p, p, CompanionEffects.Kind.ROLL_GUARD, 20, 0.25F);
            // Up to 3 non-boss enemies within 2 blocks are pushed directly away from the player
            // with strength 1.0.
            for (LivingEntity t : CompanionWorld.targets(p, 2.0, 3, e -> CompanionWorld.enemy(p, e)
                    && !CompanionWorld.boss(e), true))
                CompanionFlight.push(p, t, t.position().subtract(p.position()).normalize(), 1.0); });
    }

    /**
     * Needs an aimed block within 8 blocks. The plan succeeds even when no mob qualifies.
     */
    private static Prepared imitate(ServerPlayer p) {
        var hit = CompanionWorld.block(p, 8, false);
        if (hit == null) return Prepared.no("no_target");
        var targets = CompanionWorld.targets(p, 8, 3, e -> e instanceof net.minecraft.world.entity.Mob m
                && m.getTarget() == null && CompanionWorld.enemy(p, e), true);
        // Only mobs with no current target are drawn toward the decoy point.
        return Prepared.yes(() -> { CompanionQueries.share(p, hit.getLocation(), -931179, 80, "decoy");
            targets.forEach(t -> CompanionEffects.fear(p, t, 80, hit.getLocation(), true));
            p.level().playSound(null, net.minecraft.core.BlockPos.containing(hit.getLocation()),
                    SoundEvents.PARROT_AMBIENT, SoundSource.PLAYERS, 0.8F, 1.0F); });
    }

    /**
     * The Plan reserves 3 snowballs, but nothing is removed until inv.commit runs.
     */
    private static Prepared snow(ServerPlayer p) {
        CompanionInventory.Plan inv = new CompanionInventory.Plan(p);
        // If the native snow action fails, the reservation is never committed and no snowballs are
        // spent.
        if (!inv.take(net.minecraft.world.item.Items.SNOWBALL, 3)) return Prepared.no("need_snow");
        Prepared action = CompanionNativePowers.snow(p);
        // Snowballs are taken before the snow action runs.
        return action.success() ? Prepared.yes(() -> { inv.commit(); action.commit().run(); }) : action;
    }

    /**
     * Needs nearby fluid of the requested kind. Lava gives the player alone a 60-tick effect,
     * while water gives 120 ticks.
     */
    private static Prepared walkFluid(ServerPlayer p, boolean lava) {
        List<net.minecraft.core.BlockPos> near = CompanionWorld.scan(p, 3, 1, pos -> p.level().getFluidState(pos)
                .is(lava ? net.minecraft.tags.FluidTags.LAVA : net.minecraft.tags.FluidTags.WATER));
        if (near.isEmpty()) return Prepared.no("need_fluid_edge");
        if (lava) return effect(p, CompanionEffects.Kind.LAVA_WALK, 60, 5.0F);
        // Falls back to the player itself when not riding a living vehicle.
        LivingEntity mount = p.getVehicle() instanceof LivingEntity living ? living : p;
        return Prepared.yes(() -> { CompanionEffects.add(p, mount, CompanionEffects.Kind.WATER_WALK, 120, 10.0F);
            CompanionEffects.add(p, p, CompanionEffects.Kind.WATER_WALK, 120, 10.0F); });
    }

    /**
     * Needs an aimed non-player enemy within 12 blocks. Pets are up to 16 tamed animals the player
     * owns that are not ordered to sit.
     */
    private static Prepared pack(ServerPlayer p) {
        LivingEntity target = CompanionWorld.aimed(p, 12, e -> !(e instanceof net.minecraft.world.entity.player.Player)
                && CompanionWorld.enemy(p, e));
        if (target == null) return Prepared.no("no_target");
        // The pet list is fixed at prepare time; canAttack is checked only at commit.
        List<LivingEntity> pets = CompanionWorld.targets(p, 12, 16, e -> e instanceof TamableAnimal a && a.isOwnedBy(p)
                && !a.isOrderedToSit(), false);
        return Prepared.yes(() -> { CompanionEffects.add(p, target, CompanionEffects.Kind.MARK, 160, 0.0F);
            CompanionQueries.share(p, target.position(), -931179, 160, "marked");
            CompanionZones.add(p, CompanionZones.Kind.LAUNCH, p.position(), 2.0, 80);
            // Pets that cannot attack the marked target keep their current target.
            for (LivingEntity pet : pets) if (pet instanceof TamableAnimal a && a.canAttack(target))
                a.setTarget(target); });
    }

    /**
     * Fails on an empty hand, on an item other than the required one, or for VINDICATOR on a
     * non-axe item.
     */
    private static Prepared arm(ServerPlayer p, CompanionType type, net.minecraft.world.item.Item weapon, int ticks) {
        var item = p.getMainHandItem(); if (item.isEmpty() || (weapon != null && !item.is(weapon))
                || (type == CompanionType.VINDICATOR && !item.is(net.minecraft.tags.ItemTags.AXES)))
            return Prepared.no("need_weapon");
        // Only BOW checks for ammunition.
        if (weapon == net.minecraft.world.item.Items.BOW && p.getProjectile(item).isEmpty()) return Prepared.no("need_ammunition");
        // Records the expiry tick (now + ticks) and the exact held stack. tick then compares that
        // stack by identity.
        return Prepared.yes(() -> ARMED.put(p, new Armed(type, p.level().getServer().getTickCount() + ticks, item,
                new CompanionCombat.Cast(p, type))));
    }

    /**
     * Hides an expired record at once, even before tick removes it. The record stays valid through
     * the until tick itself.
     */
    public static Armed armed(ServerPlayer p) {
        Armed a = ARMED.get(p); return a == null || a.until() < p.level().getServer().getTickCount() ? null : a;
    }
    /**
     * One-shot use: returns the record and removes it, or returns null when not armed.
     */
    public static Armed consumeArmed(ServerPlayer p) { Armed a = armed(p); if (a != null) ARMED.remove(p); return a; }

    /**
     * Dashes along the horizontal look direction, with a windup only when the dash deals damage.
     */
    private static Prepared dash(ServerPlayer p, CompanionType type, double distance, float up, float damage,
            int targets, boolean collect)   {
        // Example: ZOGLIN with damage 4.0 waits 15 ticks, HOGLIN waits 10, and FOX with no damage
        // starts at once.
        int announce = damage > 0.0F ? (type == CompanionType.ZOGLIN ? 15 : 10) : 0;
        return motion(p, type, distance, up, damage, targets, collect,
                new Vec3(p.getLookAngle().x, 0.0, p.getLookAngle().z).normalize(), announce);
    }

    /**
     * Shared dash engine: it checks the ground, path and budget at prepare, then a per-tick job
     * moves the player.
     */
    private static Prepared motion(ServerPlayer p, CompanionType type, double distance, float up, float damage,
            int targets, boolean collect, Vec3 direction, int announce) {
        // Suspended players count as not grounded for this check.
        if (!p.onGround() || p.isPassenger() || CompanionEffects.suspended(p)) return Prepared.no("need_ground");
        if (direction.lengthSqr() < 0.1) return Prepared.no("no_target");
        // Only the first 0.6 blocks of the path are checked at prepare; later steps are checked
        // each tick.
        Vec3 startPos = p.position(); Vec3 step = startPos.add(direction.scale(0.6));
        if (!CompanionWorld.path(p, step)) return Prepared.no("blocked");
        var budget = CompanionBudget.state(p);
        if (budget == null) return Prepared.no("unavailable");
        // Caps the distance by the remaining share of an 8.0 horizontal budget. Example: distance
        // 6 with 3 spent gives 5, and with 7.95 spent gives 0.05, which fails below.
        double allowed = Math.min(distance, 8.0 - budget.horizontal());
        // The lift is at most one block, and only when up is positive. Otherwise the height is 0.
        double height = Math.min(up > 0.0F ? 1.0 : 0.0, 4.0 - budget.vertical());
        if (allowed < 0.1) return Prepared.no("flight_spent");
        // The budget is charged at run time. If the charge fails, nothing is queued.
        Runnable start = () -> {
                if (!CompanionBudget.movement(p, allowed, height, false)) return;
            // hit stores UUIDs so each entity is struck at most once per dash.
            CompanionCombat.Cast cast = new CompanionCombat.Cast(p, type); Set<UUID> hit = new HashSet<>();
            job(new Job(p, type) {
                boolean launched;
                @Override boolean tick() {
                    // Distance is measured horizontally from the start, so vertical lift does not
                    // use up the dash.
                    double moved = player.position().subtract(startPos).horizontalDistance();
                    // Stops on reaching the allowed distance, after 18 ticks, or on hitting a wall
                    // once motion has begun. Horizontal speed is zeroed and vertical speed kept.
                    if (moved >= allowed || level.getServer().getTickCount() - this.start > 18
                            || player.horizontalCollision && launched) {
                        player.setDeltaMovement(0, player.getDeltaMovement().y, 0);
                        player.syncVelocity = true;
                        if (collect) CompanionWork.pickupOne(player, 2.0); return false;
                    }
                    // Each tick moves the smaller of 0.55 times the load factor and the remaining
                    // distance. At full speed, 18 ticks cover about 9.9 blocks, more than the
                    // 8-block cap.
                    double speed = Math.min(0.55 * CompanionFlight.loadFactor(p), allowed - moved);
                    // A blocked next step ends the job at once, without the stop branch's velocity
                    // reset.
                    if (!CompanionWorld.path(player, player.position().add(direction.scale(speed)))) return false;
                    // Only the first tick applies the upward impulse; later ticks keep the current
                    // vertical velocity.
                    player.setDeltaMovement(direction.scale(speed).add(0, launched ? player.getDeltaMovement().y : up, 0));
                    player.syncVelocity = true; launched = true;
                    double ceiling = height;
                    // Rising to or above the ceiling snaps the player to startPos.y + height and
                    // clears vertical speed. With height 0, this holds the player at the starting
                    // height.
                    if (player.getY() - startPos.y >= ceiling) {
                        player.setPos(player.getX(), startPos.y + ceiling, player.getZ());
                        player.setDeltaMovement(player.getDeltaMovement().multiply(1, 0, 1));
                    }
                    // Enemies within 1.5 blocks that were not already struck are hit for the given
                    // damage and pushed along the dash direction.
                    if (damage > 0.0F) for (LivingEntity t : CompanionWorld.targets(player, 1.5, 8,
                            e -> CompanionWorld.enemy(player, e) && !hit.contains(e.getUUID()), true)) {
                        if (hit.size() >= targets) return false;
                        if (CompanionCombat.hit(cast, t, damage)) { hit.add(t.getUUID());
                            CompanionCombat.push(player, t, direction.scale(0.45).add(0, 0.1, 0)); }
                    }
                    // The dash ends as soon as the allowed number of targets has been struck.
                    return hit.size() < targets;
                }
            });
            // Extras run at commit, next to the queued movement: a dust zone at the start point
            // and a 40-tick surefoot effect with a marker.
            if (type == CompanionType.CAMEL_HUSK) { CompanionZones.add(p, CompanionZones.Kind.DUST, startPos.add(0, 1, 0), 2, 80);
                CompanionEffects.add(p, p, CompanionEffects.Kind.SUREFOOT, 40, 1.0F);
                CompanionService.marker(p, p.position(), 0, 40, "surefoot"); }
            if (type == CompanionType.BREEZE) CompanionEffects.add(p, p, CompanionEffects.Kind.GLIDE, 20, 0.0F);
        };
        // During the windup the player must stay on the ground and within one block of the start
        // (squared distance below 1.0).
        return announce == 0 ? Prepared.yes(start) : delayed(p, announce, start,
                () -> p.onGround() && p.position().distanceToSqr(startPos) < 1.0);
    }

    /**
     * The player must be grounded and not riding. A destination is chosen within range, and ticks
     * = 0 moves immediately.
     */
    private static Prepared teleport(ServerPlayer p, int range, int ticks) {
        if (!p.onGround() || p.isPassenger()) return Prepared.no("need_ground");
        Vec3 destination = CompanionWorld.teleportDestination(p, range);
        if (destination == null) return Prepared.no("need_landing");
        // Only upward travel counts against the 4.0 vertical budget; downward travel is free.
        Vec3 travel = destination.subtract(p.position()); var budget = CompanionBudget.state(p);
        if (budget == null || travel.horizontalDistance() > 8.0 - budget.horizontal()
                || Math.max(0.0, travel.y) > 4.0 - budget.vertical())
            return Prepared.no("flight_spent");
        // The landing and the path are checked again at run time because the world may change
        // after prepare. The budget is charged only when both checks pass.
        Runnable move = () -> {
            if (CompanionWorld.safe(p, destination, true) && CompanionWorld.teleportPath(p, destination)
                    && CompanionBudget.movement(p, travel.horizontalDistance(), Math.max(0.0, travel.y), false)) { p.teleportTo(destination.x, destination.y, destination.z);
                // Clearing velocity stops the pre-teleport momentum from carrying on after the
                // move.
                p.setDeltaMovement(Vec3.ZERO);
                p.level().sendParticles(ParticleTypes.PORTAL, destination.x, destination.y + 0.5,
                        destination.z, 24, 0.25, 0.5, 0.25, 0.05);
            }
        };
        // With a delay, the windup also requires the landing and path checks to keep passing.
        return ticks == 0 ? Prepared.yes(move) : delayed(p, ticks, move,
                () -> p.onGround() && CompanionWorld.safe(p, destination, true)
                        && CompanionWorld.teleportPath(p, destination));
    }

    /**
     * Needs an aimed enemy within 12 blocks, then holds an 80-tick windup.
     */
    private static Prepared beam(ServerPlayer p) {
        LivingEntity target = CompanionWorld.aimed(p, 12, e -> CompanionWorld.enemy(p, e));
        if (target == null) return Prepared.no("no_target");
        // Release deals two hits: indirect magic for 3 on HARD difficulty and 1 otherwise, then a
        // mob-attack hit for 6.
        return delayed(p, 80, () -> {
            float laser = p.level().getDifficulty() == net.minecraft.world.Difficulty.HARD ? 3.0F : 1.0F;
            target.hurtServer(p.level(), p.damageSources().indirectMagic(p, p), laser);
            target.hurtServer(p.level(), p.damageSources().mobAttack(p), 6.0F);
        }, () -> { if (!target.isAlive() || target.distanceToSqr(p) > 144.0 || !CompanionWorld.visible(p, target))
            return false; if (p.tickCount % 4 == 0) for (int i = 0; i <= 12; i++) { Vec3 at =
                p.getEyePosition().lerp(target.getBoundingBox().getCenter(), i / 12.0);
                // The validity check also draws the beam: 13 sparks along the line, every fourth
                // player tick. The beam breaks if the target dies, moves beyond 12 blocks (144
                // squared) or leaves sight.
                p.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 1, 0, 0, 0, 0); } return true; });
    }

    /**
     * A dash with a strong upward impulse, followed by a landing check that strikes up to 3
     * enemies within 2 blocks for 3 damage.
     */
    private static Prepared magma(ServerPlayer p) {
        Prepared jump = dash(p, CompanionType.MAGMA_CUBE, 3.0, 0.75F, 0.0F, 1, false);
        if (!jump.success()) return jump;
        return Prepared.yes(() -> { jump.commit().run();
            CompanionCombat.Cast cast = new CompanionCombat.Cast(p, CompanionType.MAGMA_CUBE);
            job(new Job(p, CompanionType.MAGMA_CUBE) {
                boolean airborne;
                // Landing counts only after the player has left the ground. Without a landing
                // within 60 ticks, the job ends without the area hit.
                @Override boolean tick() { if (!p.onGround()) airborne = true;
                    if (airborne && p.onGround()) { CompanionCombat.area(cast, p.position(), 2.0, 3, 3.0F); return false; }
                    return level.getServer().getTickCount() - start < 60; }
            }); });
    }

    /**
     * Up to 3 owned horses within 12 blocks walk to a point 4 blocks ahead.
     */
    private static Prepared convoy(ServerPlayer p) {
        List<LivingEntity> mounts = CompanionWorld.targets(p, 12, 3,
                e -> e instanceof net.minecraft.world.entity.animal.equine.AbstractHorse horse
                        && CompanionWork.owned(p, horse), true);
        // The destination is fixed at prepare time.
        if (mounts.isEmpty()) return Prepared.no("need_mount"); Vec3 at = CompanionGestures.point(p, 4, false);
        if (at == null) return Prepared.no("blocked");
        return Prepared.yes(() -> mounts.forEach(e -> { if (e instanceof net.minecraft.world.entity
                .animal.equine.AbstractHorse horse) horse.getNavigation().moveTo(at.x, at.y, at.z, 1.0); }));
    }

    /**
     * Only a living vehicle counts as a mount.
     */
    private static Prepared mountEndurance(ServerPlayer p) {
        if (!(p.getVehicle() instanceof LivingEntity mount)) return Prepared.no("need_mount");
        // Rider and mount both get the knockback effect. The speed bonus depends on the mount
        // being in water at commit.
        return Prepared.yes(() -> { CompanionEffects.add(p, p, CompanionEffects.Kind.KNOCKBACK, 120, 0.2F);
            CompanionEffects.add(p, mount, CompanionEffects.Kind.KNOCKBACK, 120, 0.2F);
            if (mount.isInWater()) CompanionEffects.add(p, mount, CompanionEffects.Kind.SPEED, 120, 0.15F); });
    }

    /**
     * The nearby zombified piglins (up to 3 within 5 blocks) are frightened in exchange for one
     * gold ingot.
     */
    private static Prepared offering(ServerPlayer p) {
        Prepared action = fear(p, 5.0, 3, e -> e.getType() == EntityTypes.ZOMBIFIED_PIGLIN, 40);
        // With no such piglins, the plan still succeeds: it grants a self knockback effect and
        // costs no gold.
        if (!action.success()) return Prepared.yes(() -> CompanionEffects.add(p, p, CompanionEffects.Kind.KNOCKBACK, 80, 0.25F));
        CompanionInventory.Plan inv = new CompanionInventory.Plan(p);
        // The gold is only reserved here and is taken at commit, before the fear is applied.
        if (!inv.take(net.minecraft.world.item.Items.GOLD_INGOT, 1)) return Prepared.no("need_gold");
        return Prepared.yes(() -> { inv.commit(); action.commit().run(); });
    }

    /**
     * Places fangs along the horizontal look, one block apart up to 8, stopping at the first point
     * that is not permitted, has no solid floor below, or is out of line of sight.
     */
    private static Prepared fangs(ServerPlayer p) {
        Vec3 direction = new Vec3(p.getLookAngle().x, 0.0, p.getLookAngle().z).normalize(); List<Vec3> points = new ArrayList<>();
        for (int i = 1; i <= 8; i++) { Vec3 at = p.position().add(direction.scale(i)); var pos = net.minecraft.core.BlockPos.containing(at).below();
            if (!CompanionWorld.permitted(p, pos, "attack") || p.level().getBlockState(pos).getCollisionShape(p.level(), pos).isEmpty()
                    || !CompanionWorld.line(p, at.add(0, 0.3, 0))) break; points.add(at); }
        if (points.isEmpty()) return Prepared.no("need_ground");
        // Fires after a 20-tick windup that only requires staying on the ground. The yaw is
        // converted from degrees to radians.
        return delayed(p, 20, () -> { for (Vec3 point : points) { var fangs = new net.minecraft.world.entity.projectile
                .EvokerFangs(p.level(), point.x, point.y, point.z, p.getYRot() * (float) Math.PI / 180.0F, 0, p);
            p.level().addFreshEntity(fangs); } }, () -> p.onGround());
    }

}
