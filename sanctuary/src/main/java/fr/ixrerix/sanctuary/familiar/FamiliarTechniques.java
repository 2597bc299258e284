/*
 * Runs a familiar's combat techniques on behalf of its owner. begin picks a target and aim point,
 * runs the duel, validity and supply checks, and stores a Cast in the owner's battle state;
 * advance is then called each tick for the pet to play the windup, move charging pets, and finally
 * commit supplies and hand the cast to FamiliarActions.execute. hit, effect, push, heal and
 * enemies are the helpers that actions call, and each rechecks the duel and hit rules. incoming
 * lets an active guard absorb damage aimed at its beneficiary. Shared state is a thread-local
 * current cast plus weak per-entity cooldown maps for control effects and healing.
 */
package fr.ixrerix.sanctuary.familiar;

import fr.ixrerix.sanctuary.companion.CompanionRecord;
import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionWorld;
import fr.ixrerix.sanctuary.cosmetics.CarryService;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.cosmetics.FamiliarService;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Policy wrappers keep combat, movement, targeting, and effect application of familiar techniques under permission checks.
 */
public final class FamiliarTechniques {
    private FamiliarTechniques() {
    }

    /**
     * One prepared technique. The owner, duel id, origin and aim direction are fixed when it is
     * built, while hit, supply and age change as advance and hit run.
     */
    public static final class Cast {
        public final FamiliarEntity pet;
        public final ServerPlayer owner;
        public final UUID duel;
        public final FamiliarProfile.Technique technique;
        public final boolean automatic;
        public final UUID target;
        public final Vec3 point;
        public final Vec3 direction;
        public final Vec3 origin;
        /**
         * UUIDs of entities that hit() damaged successfully with this cast.
         */
        public final Set<UUID> hit = new HashSet<>();
        /**
         * Stays empty until advance commits the supply reservation; then it holds the reserved
         * item for the action to use.
         */
        public ItemStack supply = ItemStack.EMPTY;
        /**
         * Ticks counted by advance since begin, compared against the technique's windup.
         */
        public int age;

        public Cast(FamiliarEntity pet, FamiliarProfile.Technique technique, boolean automatic,
                    LivingEntity target, Vec3 point) {
            this.pet = pet;
            this.owner = pet.owner();
            // A non-null duel id makes learnHelp skip memory updates for this cast.
            this.duel = FamiliarDuels.combatId(this.owner);
            this.technique = technique;
            this.automatic = automatic;
            this.target = target == null ? null : target.getUUID();
            this.point = point;
            this.origin = pet.position();
            // Aims at the centre of the target's hitbox when there is a target, otherwise at the
            // chosen point, always measured from the pet's eyes.
            Vec3 aim = target == null ? point : target.getBoundingBox().getCenter();
            this.direction = aim.subtract(pet.getEyePosition()).normalize();
        }

        /**
         * Resolves the UUID again on every call, so a dead entity, or one not found in the owner's
         * current level, gives null; advance uses that null to cancel a targeted cast.
         */
        public LivingEntity target() {
            return this.target != null && this.owner.level().getEntity(this.target) instanceof LivingEntity living
                    && living.isAlive() ? living : null;
        }
    }

    /**
     * Holds a cast only while hit() is inside hurtServer, so damage hooks such as incoming can
     * tell which cast is dealing the damage.
     */
    private static final ThreadLocal<Cast> CURRENT = new ThreadLocal<>();

    public static Cast current() {
        return CURRENT.get();
    }

    /**
     * Per-entity deadlines in FamiliarBattle.now() units. Weak keys let unloaded entities drop
     * out, and clear() also prunes them per server.
     */
    private static final Map<LivingEntity, Long> CONTROL_READY = new WeakHashMap<>();
    private static final Map<LivingEntity, Long> HEAL_READY = new WeakHashMap<>();
    /**
     * Ally-directed actions: begin aims them with the ally filter and falls back to the owner or
     * the pet when no ally is found.
     */
    private static final Set<FamiliarProfile.Action> FRIENDLY =
            Set.of(FamiliarProfile.Action.GUARD, FamiliarProfile.Action.WATER, FamiliarProfile.Action.CLEANSE,
                    FamiliarProfile.Action.HEAL, FamiliarProfile.Action.DELIVERY, FamiliarProfile.Action.DASH,
                    FamiliarProfile.Action.RESCUE, FamiliarProfile.Action.LEAP, FamiliarProfile.Action.GLIDE,
                    FamiliarProfile.Action.ANCHOR);
    /**
     * Enemy-directed actions always need a target; begin returns "no_target" without one.
     */
    private static final Set<FamiliarProfile.Action> ENEMY =
            Set.of(FamiliarProfile.Action.STRIKE, FamiliarProfile.Action.CHARGE, FamiliarProfile.Action.ARROW,
                    FamiliarProfile.Action.SPIT, FamiliarProfile.Action.SNOWBALL, FamiliarProfile.Action.FIREBALL,
                    FamiliarProfile.Action.WIND, FamiliarProfile.Action.SKULL, FamiliarProfile.Action.BEAM,
                    FamiliarProfile.Action.FANGS, FamiliarProfile.Action.PULL, FamiliarProfile.Action.ROOT,
                    FamiliarProfile.Action.INTERCEPT, FamiliarProfile.Action.REBOUND, FamiliarProfile.Action.POTION);

    /**
     * PICKUP belongs to neither set but still counts as supportive.
     */
    public static boolean supportive(FamiliarProfile.Technique technique) {
        return FRIENDLY.contains(technique.action()) || technique.action() == FamiliarProfile.Action.PICKUP;
    }

    /**
     * FamiliarDuels.support is checked first and can veto everything. A familiar counts as an ally
     * when it belongs to the owner, or when its owner is an ally player. The recursion then ends
     * in the player branch, which requires the friend to accept allies.
     */
    public static boolean ally(ServerPlayer owner, LivingEntity target) {
        if (!FamiliarDuels.support(owner, target)) return false;
        if (target == owner) return true;
        if (target instanceof FamiliarEntity pet) return pet.owner() == owner ||
                pet.owner() != null && ally(owner, pet.owner());
        if (target instanceof ServerPlayer friend) {
            CompanionRecord record = CompanionService.record(friend);
            return record != null && record.acceptAllies() && friend.isAlive() && !friend.isSpectator();
        }
        return target instanceof TamableAnimal tame && tame.isOwnedBy(owner);
    }

    /**
     * Takes the living entity under the owner's crosshair. Candidates must lie within the range
     * sphere, have a hitbox that, grown by 0.20, is crossed by the look ray, be in line of sight,
     * and have "target" permission at their block. The one whose centre is nearest the eye wins.
     * With range 4, the ray runs 4 blocks from the eye.
     */
    public static LivingEntity aim(ServerPlayer owner, double range,
                                   java.util.function.Predicate<LivingEntity> allowed) {
        Vec3 eye = owner.getEyePosition();
        Vec3 end = eye.add(owner.getLookAngle().scale(range));
        return owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(range),
                        target -> target != owner && target.isAlive() && !target.isSpectator()
                                && allowed.test(target) && target.distanceToSqr(owner) <= range * range
                                && target.getBoundingBox().inflate(0.20).clip(eye, end).isPresent()
                                && owner.hasLineOfSight(target)
                                && CompanionWorld.permitted(owner, target.blockPosition(), "target")).stream()
                .min(Comparator.comparingDouble(target -> target.getBoundingBox().getCenter().distanceToSqr(eye)))
                .orElse(null);
    }

    /**
     * Returns a status key, where "activated" means success. Supplies are only checked for here;
     * advance reserves them again and commits.
     */
    public static String begin(FamiliarEntity pet, FamiliarProfile.Technique technique, boolean automatic) {
        ServerPlayer owner = pet.owner();
        if (owner == null || !FamiliarBattle.active(owner) || !pet.isAlive() || pet.isRemoved() ||
                CarryService.carried(pet)) return "unavailable";
        FamiliarBattle.State state = FamiliarBattle.state(owner);
        if (state.cast != null) return "preparing";
        if (FamiliarFields.busy(owner)) return "preparing";
        // Automatic casts use the battle's current target. Manual casts aim with a reach of at
        // least 4 blocks, filtered as ally or enemy according to the action.
        LivingEntity target = automatic ? FamiliarBattle.target(owner) : aim(owner, Math.max(technique.range(), 4.0),
                candidate -> FRIENDLY.contains(technique.action()) ? ally(owner, candidate) :
                        FamiliarBattle.enemy(owner, candidate));
        // A friendly technique with no valid ally falls back to the pet while its owner is
        // fighting a duel, and to the owner otherwise.
        if (FRIENDLY.contains(technique.action()) && (target == null || !ally(owner, target)))
            target = FamiliarDuels.fighting(owner) ? pet : owner;
        // A manual enemy technique with nothing under the crosshair falls back to the battle
        // target.
        if (!automatic && target == null && ENEMY.contains(technique.action())) target = FamiliarBattle.target(owner);
        // HEAL can only land on a familiar, so any other target is replaced by the pet itself.
        if (technique.action() == FamiliarProfile.Action.HEAL && !(target instanceof FamiliarEntity)) target = pet;
        if (ENEMY.contains(technique.action()) && target == null) return "no_target";
        // Allows 2 blocks of slack past the technique range: a range of 6 accepts squared
        // distances up to 64, which is 8 blocks.
        if (target != null && target.distanceToSqr(pet) > Math.pow(technique.range() + 2.0, 2.0)) return "out_of_range";
        net.minecraft.world.phys.BlockHitResult block =
                CompanionWorld.block(owner, Math.max(technique.range(), 3.0), false);
        // The target's position takes priority, then the looked-at block, then the pet's own
        // position.
        Vec3 point = target != null ? target.position() : block == null ? pet.position() : block.getLocation();
        Cast cast = new Cast(pet, technique, automatic, target, point);
        // The Cast is built before this check because castAllowed inspects it.
        if (!FamiliarDuels.castAllowed(cast)) return "duel.countdown";
        String valid = FamiliarActions.validate(cast);
        if (!valid.isEmpty()) return valid;
        if (FamiliarSupplies.reserve(owner, technique) == null) return "need_supply";
        // The cast is stored only after every check passes; from here advance owns it.
        state.cast = cast;
        // An enemy target puts the owner in combat; a manual cast also engages that target.
        if (target != null && FamiliarBattle.enemy(owner, target)) {
            if (automatic) FamiliarBattle.combat(owner);
            else FamiliarBattle.engage(owner, target, false);
        }
        // Stopping navigation keeps the pet in place through the windup.
        pet.getNavigation().stop();
        pet.setAggressive(true);
        if (!automatic) FamiliarBattle.send(owner, "preparing");
        return "activated";
    }

    /**
     * Runs every tick for the pet. The cast is dropped silently when battle ends, the duel forbids
     * it, another pet owns it, the pet is removed, or a targeted cast has lost its target.
     */
    public static void advance(FamiliarEntity pet) {
        ServerPlayer owner = pet.owner();
        FamiliarBattle.State state = FamiliarBattle.state(owner);
        Cast cast = state.cast;
        if (cast == null) return;
        LivingEntity target = cast.target();
        FamiliarProfile.Technique technique = cast.technique;
        if (!FamiliarBattle.active(owner) || !FamiliarDuels.castAllowed(cast) ||
                cast.pet != pet || pet.isRemoved() || cast.target != null && target == null) {
            state.cast = null;
            return;
        }
        cast.age++;
        // Sends crit particles every 4 ticks as the windup telegraph.
        if (cast.age % 4 == 0) {
            Vec3 look = pet.getEyePosition();
            owner.level().sendParticles(ParticleTypes.CRIT, look.x, look.y, look.z,
                    2, 0.12, 0.12, 0.12, 0.0);
        }
        if (target != null) pet.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // CHARGE and INTERCEPT move the pet toward the target after the windup instead of
        // releasing at once.
        if (technique.action() == FamiliarProfile.Action.CHARGE ||
                technique.action() == FamiliarProfile.Action.INTERCEPT) {
            if (target == null || !FamiliarBattle.mayHit(pet, target)) {
                state.cast = null;
                return;
            }
            // Before the windup ends this falls through to the windup wait below. Once the windup
            // is over, being within √3 (about 1.73) blocks falls through to the release.
            if (cast.age < technique.windup() || pet.distanceToSqr(target) <= 3.0) {
                // Fall through and release once the prompt telegraph has elapsed.
            } else if (cast.age > technique.windup() + 40 ||
                    pet.position().distanceToSqr(cast.origin) > technique.range() * technique.range()) {
                state.cast = null;
                FamiliarBattle.send(owner, "blocked");
                return;
            } else {
                // Moves 0.35 blocks per tick toward the target.
                Vec3 step = target.position().subtract(pet.position()).normalize().scale(0.35);
                // "from_above" cancels when the pet started less than 1 block above the target's
                // feet.
                if (technique.effect().equals("from_above") && cast.origin.y < target.getY() + 1.0) {
                    state.cast = null;
                    return;
                } else if (technique.effect().equals("phase")) {
                    // "phase" teleports one block short of the target along the approach
                    // direction, but only when the spot has footing and the path check passes.
                    Vec3 destination = target.position().subtract(step.normalize());
                    if (safe(owner, pet, destination, true) &&
                            CompanionWorld.teleportPath(owner, destination))
                        pet.teleportTo(destination.x, destination.y, destination.z);
                } else if (owner.level().noBlockCollision(pet,
                        pet.getBoundingBox().move(step))) {
                    // Adds a 0.15 hop while on the ground and keeps the current vertical speed in
                    // the air.
                    pet.setDeltaMovement(step.add(0, pet.onGround() ? 0.15 : pet.getDeltaMovement().y, 0));
                    pet.syncVelocity = true;
                } else {
                    state.cast = null;
                    FamiliarBattle.send(owner, "blocked");
                }
                // A charging pet returns every tick; release happens only through the close-range
                // fall-through.
                return;
            }
        }
        if (cast.age < technique.windup()) return;
        // The cast is cleared before revalidating so that a failed release is not retried on the
        // next tick.
        state.cast = null;
        pet.setAggressive(false);
        // The world may have changed during the windup, so the action is validated again.
        String valid = FamiliarActions.validate(cast);
        if (!valid.isEmpty()) {
            if (!cast.automatic) FamiliarBattle.send(owner, valid);
            return;
        }
        // The reservation is taken again and committed only now, so a cast cancelled earlier never
        // consumes supplies.
        FamiliarSupplies.Reserved reserved = FamiliarSupplies.reserve(owner, technique);
        if (reserved == null) {
            if (!cast.automatic) FamiliarBattle.send(owner, "need_supply");
            return;
        }
        reserved.commit().run();
        cast.supply = reserved.item();
        FamiliarDuels.technique(cast);
        FamiliarActions.execute(cast);
        // Only manual casts start a cooldown, scaled by 50: a cooldown of 100 sets the ready time
        // to now()+5000. It is written both to the live bond and to the saved companion record.
        if (!cast.automatic) {
            FamiliarBond bond = FamiliarBattle.bond(owner);
            long ready = FamiliarBattle.now() + technique.cooldown() * 50L;
            FamiliarBattle.update(owner, bond.cooldown(ready));
            CompanionService.save(owner, CompanionService.record(owner).cooldown(ready));
            FamiliarBattle.send(owner, "activated");
        }
    }

    /**
     * Returns whether damage landed. The amount is capped at 4 against players and familiars and 8
     * against anything else, then scaled by the level multiplier from stored XP. For example, 10
     * against a zombie becomes 8 times that multiplier.
     */
    public static boolean hit(Cast cast, LivingEntity target, float amount) {
        if (!FamiliarDuels.castAllowed(cast) || !FamiliarBattle.mayHit(cast.pet, target) ||
                !cast.pet.hasLineOfSight(target) || amount <= 0) return false;
        float max = target instanceof Player || target instanceof FamiliarEntity ? 4.0F : 8.0F;
        float damage = Math.min(max, amount) *
                FamiliarLevels.damage(FamiliarBattle.bond(cast.owner).storedXp());
        // The previous cast is restored in finally, so nested hits and exceptions leave CURRENT as
        // it was.
        Cast previous = CURRENT.get();
        CURRENT.set(cast);
        float before = target.getHealth();
        boolean done;
        try {
            done = target.hurtServer(cast.owner.level(),
                    cast.owner.damageSources().mobAttack(cast.pet), damage);
        } finally {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
        if (done) {
            cast.hit.add(target.getUUID());
            FamiliarBattle.combat(cast.owner);
            // Records the signature memory when a manual hit lands on a training target within 200
            // ticks of the owner's own last player hit.
            if (!cast.automatic && FamiliarBattle.trainingTarget(target) &&
                    cast.owner.tickCount - FamiliarBattle.state(cast.owner).lastPlayerHit < 200) {
                FamiliarBattle.update(cast.owner,
                        FamiliarBattle.bond(cast.owner).remember("signature",
                                FamiliarBattle.profile(cast.owner).id()));
            }
            effect(cast, target, cast.technique.effect(), cast.technique.duration());
            // Lifesteal returns 35% of the health the target actually lost, capped at 2: a loss of
            // 5 heals 1.75. heal() adds its own cooldown and cap.
            if (cast.technique.effect().equals("lifesteal"))
                heal(cast, cast.pet, Math.min(2.0F, Math.max(0, before - target.getHealth()) * 0.35F));
            cast.pet.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT);
        }
        return done;
    }

    /**
     * "fire" always ignites for 2 seconds and ignores duration, and an unknown kind does nothing.
     * Slowness and levitation are control effects capped at 30 ticks and gated by control(); the
     * other effects are capped at 60 ticks. Every effect uses amplifier 0.
     */
    public static void effect(Cast cast, LivingEntity target, String kind, int duration) {
        if (!FamiliarDuels.castAllowed(cast)) return;
        if (kind.equals("fire")) {
            target.igniteForSeconds(2.0F);
            return;
        }
        Holder<MobEffect> effect = switch (kind) {
            case "poison" -> MobEffects.POISON;
            case "weakness" -> MobEffects.WEAKNESS;
            case "slowness" -> MobEffects.SLOWNESS;
            case "wither" -> MobEffects.WITHER;
            case "levitation" -> MobEffects.LEVITATION;
            default -> null;
        };
        if (effect == null) return;
        boolean control = effect == MobEffects.SLOWNESS || effect == MobEffects.LEVITATION;
        if (control && !control(target)) return;
        target.addEffect(new MobEffectInstance(effect, Math.min(duration, control ? 30 : 60), 0), cast.pet);
    }

    /**
     * Bosses are never controlled. A success puts the target on a 4000-unit cooldown, so control
     * only fires once per window.
     */
    public static boolean control(LivingEntity target) {
        if (CompanionWorld.boss(target) ||
                CONTROL_READY.getOrDefault(target, 0L) > FamiliarBattle.now()) return false;
        CONTROL_READY.put(target, FamiliarBattle.now() + 4000L);
        return true;
    }

    public static void push(Cast cast, LivingEntity target, Vec3 impulse) {
        if (!FamiliarDuels.castAllowed(cast)) return;
        // control() is checked last so its cooldown is spent only when the push will actually be
        // applied.
        if (!FamiliarBattle.mayHit(cast.pet, target) || !cast.pet.hasLineOfSight(target) ||
                !control(target)) return;
        // Players receive only 35% of the impulse.
        double scale = target instanceof Player ? 0.35 : 1.0;
        target.setDeltaMovement(target.getDeltaMovement().add(impulse.scale(scale)));
        target.syncVelocity = true;
    }

    /**
     * Returns at most 12 hittable, visible entities inside the sphere, nearest first. The box
     * query is narrowed by an exact distance check.
     */
    public static List<LivingEntity> enemies(Cast cast, Vec3 center, double radius) {
        return cast.owner.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(center, center).inflate(radius),
                        target -> FamiliarBattle.mayHit(cast.pet, target) &&
                                target.position().distanceToSqr(center) <= radius * radius &&
                                cast.pet.hasLineOfSight(target)).stream()
                .sorted(Comparator.comparingDouble(target -> target.position().distanceToSqr(center))).limit(12).toList();
    }

    /**
     * Checks that the destination is a finite position in a loaded chunk, inside the world border
     * and permitted for "move". The entity's box, moved there and shrunk by 0.01, must be free of
     * blocks. With support, there must also be a block within 0.20 below the box or fluid at that
     * block.
     */
    public static boolean safe(ServerPlayer owner, Entity entity, Vec3 destination, boolean support) {
        BlockPos position = BlockPos.containing(destination);
        if (!CompanionWorld.finite(destination) || !owner.level().hasChunkAt(position) ||
                !owner.level().getWorldBorder().isWithinBounds(position) ||
                !CompanionWorld.permitted(owner, position, "move")) return false;
        net.minecraft.world.phys.AABB bounds =
                entity.getBoundingBox().move(destination.subtract(entity.position()));
        return owner.level().noBlockCollision(entity, bounds.deflate(0.01)) &&
                (!support || !owner.level().noBlockCollision(entity, bounds.move(0, -0.20, 0)) ||
                        !owner.level().getFluidState(position).isEmpty());
    }

    /**
     * Damage hook that scans every online player's guard. The first guard that matches absorbs as
     * much as it has left, and the reduced amount is returned. Damage without both an attacker
     * entity and a source position passes through unchanged.
     */
    public static float incoming(LivingEntity target, DamageSource source, float amount) {
        if (amount <= 0 || !(target.level() instanceof ServerLevel level)) return amount;
        Entity attacker = source.getEntity();
        Vec3 source_at = source.getSourcePosition();
        if (attacker == null || source_at == null) return amount;
        for (ServerPlayer owner : level.getServer().getPlayerList().getPlayers()) {
            FamiliarBattle.State state = FamiliarBattle.state(owner);
            FamiliarBattle.Guard guard = state.guard;
            FamiliarEntity pet = FamiliarService.active(owner);
            // The guard must protect this target, be unexpired, have capacity left, and the
            // guarding pet must be in the same level within 4 blocks (16 squared).
            if (guard == null || pet == null || pet.level() != level ||
                    !guard.beneficiary.equals(target.getUUID()) || guard.until < FamiliarBattle.now() ||
                    guard.remaining <= 0 || pet.distanceToSqr(target) > 16.0) continue;
            Cast protector = CURRENT.get();
            // Damage counts as a projectile when tagged so, or when the cast currently dealing it
            // is a ranged action.
            boolean projectile = source.is(DamageTypeTags.IS_PROJECTILE) ||
                    protector != null && Set.of(FamiliarProfile.Action.ARROW, FamiliarProfile.Action.SPIT,
                            FamiliarProfile.Action.SNOWBALL, FamiliarProfile.Action.FIREBALL,
                            FamiliarProfile.Action.WIND, FamiliarProfile.Action.SKULL,
                            FamiliarProfile.Action.POTION).contains(protector.technique.action());
            // "projectile" guards ignore other damage, and "overhead" guards ignore sources below
            // the target's eyes. Every other kind needs the source in front of the pet, with a dot
            // product against facing of at least 0.20.
            if (guard.kind.equals("projectile") && !projectile ||
                    guard.kind.equals("overhead") && source_at.y < target.getEyeY() ||
                    !guard.kind.equals("overhead") && source_at.subtract(pet.position()).normalize().dot(guard.facing) < 0.20)
                continue;
            // With 6 incoming damage and 4 remaining, the guard absorbs 4, drops to 0, and 2
            // passes through.
            float absorbed = Math.min(amount, guard.remaining);
            guard.remaining -= absorbed;
            if (absorbed > 0 && guard.cast != null) learnHelp(guard.cast);
            // "share_health" passes the absorbed damage on to the pet, unless the pet is the one
            // being protected.
            if (guard.kind.equals("share_health") && pet != target) {
                FamiliarBond bond = FamiliarBattle.bond(owner);
                if (bond != null) FamiliarBattle.hurt(pet, source, absorbed);
            }
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, pet.getX(), pet.getY() + 0.5, pet.getZ(),
                    4, 0.3, 0.3, 0.3, 0.0);
            return amount - absorbed;
        }
        return amount;
    }

    /**
     * Heals only an ally familiar that is below its profile maximum, past its care time, and off
     * its 10000-unit heal cooldown. Each heal adds at most 4: a bond at 10 of 20 given 6 rises to
     * 14. Both the bond record and the live entity health are updated.
     */
    public static boolean heal(Cast cast, FamiliarEntity target, float amount) {
        if (!ally(cast.owner, target) || target.owner() == null ||
                HEAL_READY.getOrDefault(target, 0L) > FamiliarBattle.now()) return false;
        FamiliarBond bond = FamiliarBattle.bond(target.owner());
        FamiliarProfile profile = FamiliarBattle.profile(target.owner());
        if (bond == null || profile == null || bond.health() >= profile.health() ||
                bond.careAt() > FamiliarBattle.now()) return false;
        HEAL_READY.put(target, FamiliarBattle.now() + 10000L);
        float health = Math.min(profile.health(), bond.health() + Math.min(4.0F, amount));
        FamiliarBattle.update(target.owner(),
                bond.health(health, 0L).care(FamiliarBattle.now() + 10000L));
        target.setHealth(health);
        learnHelp(cast);
        return true;
    }

    /**
     * Records the signature memory only for manual, non-duel casts whose bond already holds a
     * "defence" memory.
     */
    public static void learnHelp(Cast cast) {
        FamiliarBond bond = FamiliarBattle.bond(cast.owner);
        if (cast.automatic || cast.duel != null || bond == null || !bond.memories().containsKey("defence")) return;
        FamiliarBattle.update(cast.owner,
                bond.remember("signature", FamiliarBattle.profile(cast.owner).id()));
    }

    public static void tick(MinecraftServer server) {
        FamiliarFields.tick(server);
    }

    public static void cancel(ServerPlayer owner) {
        FamiliarFields.cancel(owner);
    }

    /**
     * Clears fields, then drops cooldown entries for entities that belong to this server.
     */
    public static void clear(MinecraftServer server) {
        FamiliarFields.clear(server);
        CONTROL_READY.keySet().removeIf(target -> target.level().getServer() == server);
        HEAL_READY.keySet().removeIf(target -> target.level().getServer() == server);
    }
}
