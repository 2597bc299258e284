/*
 * Runs the moment-to-moment behaviour of a summoned familiar from the battle state that
 * FamiliarBattle keeps per owner. observe scans for an automatic target on a staggered 20-tick
 * cycle, choosing by personality and guard duty. tick drops targets that become unhittable, leave
 * the territory or stop progressing. It then advances a cast, holds a stationary guard, roams, or
 * steers toward a computed destination and starts initiative techniques. controls reports when
 * this logic, not idle roaming, owns the familiar, and both entry points clear targets through
 * dropTarget.
 */
package fr.ixrerix.sanctuary.familiar;

import fr.ixrerix.sanctuary.companion.CompanionWorld;
import fr.ixrerix.sanctuary.cosmetics.CarryService;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Intelligence continue d'un compagnon vivant: poursuite, positionnement et abandon des cibles impraticables. */
public final class FamiliarBrain {
    /**
     * These species circle to an offset beside the target in melee instead of heading straight at
     * it.
     */
    private static final Set<String> FLANK = Set.of("sanctuary:fox", "sanctuary:ocelot", "sanctuary:wolf",
            "sanctuary:cat", "sanctuary:spider");
    /**
     * A hunting familiar scans 12 blocks around its owner, while a guard scans 6 blocks around its
     * anchor.
     */
    private static final double HUNT_RADIUS = 12D;
    private static final double GUARD_RADIUS = 6D;
    private static final double GUARD_LEASH = 10D;

    private FamiliarBrain() {}

    public static boolean controls(FamiliarEntity pet) {
        ServerPlayer p = pet.owner();
        if (p == null || !FamiliarBattle.active(p) || CarryService.carried(pet)) return false;
        var s = FamiliarBattle.state(p);
        // Control is claimed while casting, targeting, guarding outside work mode, evading, or
        // while a field keeps the owner busy. A carried familiar or an inactive battle never takes
        // control.
        return s.cast != null || s.target != null || !s.workMode && guarding(p)
                || s.evadeUntil > p.tickCount || FamiliarFields.busy(p);
    }

    public static boolean guarding(ServerPlayer p) {
        // Guard duty comes either from the PROTECT order or from a PROTECTIVE personality.
        return stateGuard(p) || FamiliarPersonality.of(FamiliarBattle.bond(p)) == FamiliarPersonality.PROTECTIVE;
    }

    private static boolean stateGuard(ServerPlayer p) {
        return FamiliarBattle.state(p).order == FamiliarBattle.Order.PROTECT;
    }

    public static Vec3 anchor(ServerPlayer p) {
        var s = FamiliarBattle.state(p);
        if (stateGuard(p)) {
            // A protected point or ally counts only within 24 blocks of the owner (576 squared).
            // Otherwise the anchor falls back to the owner, as it also does for a personality-only
            // guard without the PROTECT order.
            if (s.protectedPoint != null && s.protectedPoint.distanceToSqr(p.position()) <= 24 * 24) return s.protectedPoint;
            Entity ally = s.protectedEntity == null ? null : p.level().getEntity(s.protectedEntity);
            if (ally instanceof LivingEntity living && living.isAlive() && FamiliarTechniques.ally(p, living)
                    && ally.distanceToSqr(p) <= 24 * 24) return ally.position();
        }
        return p.position();
    }

    /** Un gardien ne retient que les cibles à moins de dix blocs de son ancre. */
    public static boolean inTerritory(ServerPlayer p, LivingEntity target) {
        // Squared distances are compared: a target 9 blocks from the anchor (81) stays in
        // territory, one at 11 blocks (121) does not.
        return !guarding(p) || target.position().distanceToSqr(anchor(p)) <= 10 * 10;
    }

    public static void observe(FamiliarEntity pet) {
        ServerPlayer p = pet.owner();
        if (p == null || !FamiliarBattle.active(p) || pet.isVehicle() || CarryService.carried(pet)) return;
        var s = FamiliarBattle.state(p);
        // A stored target that no longer resolves is cleared even on ticks that skip the scan.
        if (s.target != null && FamiliarBattle.target(p) == null) dropTarget(p, pet, false);
        // Adding the entity id staggers different familiars across the 20-tick cycle. Scans are
        // skipped for explicit targets, casts, work mode, before automaticAfter, in duels and
        // while recalled.
        if ((p.tickCount + pet.getId()) % 20 != 0 || s.explicitTarget || s.cast != null
                || s.workMode || p.tickCount < s.automaticAfter || FamiliarDuels.fighting(p)
                || FamiliarBattle.bond(p).recalled()) return;
        boolean guard = guarding(p);
        if (!guard && FamiliarPersonality.of(FamiliarBattle.bond(p)) != FamiliarPersonality.AGGRESSIVE) return;
        LivingEntity current = FamiliarBattle.target(p);
        // Non-guards keep any current target. Guards keep it only while it is a Mob threatening
        // them; otherwise they look for a threatening replacement.
        if (current != null && (!guard || current instanceof Mob mob && threatens(p, pet, mob))) return;
        Vec3 center = guard ? anchor(p) : p.position();
        double radius = guard ? GUARD_RADIUS : HUNT_RADIUS;
        Mob closest = null;
        double best = Double.MAX_VALUE;
        // The inflated box is a cube; the squared-distance test below trims it to a sphere.
        for (Mob mob : p.level().getEntitiesOfClass(Mob.class, new AABB(center, center).inflate(radius),
                e -> !(e instanceof FamiliarEntity))) {
            double distance = mob.position().distanceToSqr(center);
            // Excluded are non-enemies, mobs the pet may not hit, the mob marked unreachable until
            // retryAfter, neutral mobs with no target, mobs invisible to the owner, and positions
            // CompanionWorld forbids.
            if (distance > radius * radius || !FamiliarBattle.enemy(p, mob) || !FamiliarBattle.mayHit(pet, mob)
                    || Objects.equals(s.unreachable, mob.getUUID()) && p.tickCount < s.retryAfter
                    || mob instanceof NeutralMob && mob.getTarget() == null
                    || mob.isInvisibleTo(p) || !CompanionWorld.permitted(p, mob.blockPosition(), "target")) continue;
            boolean threat = threatens(p, pet, mob);
            if (current != null && !threat) continue;
            // Threats rank ahead by subtracting radius squared. For a guard (36), a threat at 25
            // scores -11 and beats a non-threat at 4.
            double score = distance - (threat ? radius * radius : 0D);
            // The cheap score test runs before the loaded-area and line-of-sight checks.
            if (score >= best || !CompanionWorld.loaded(p.level(), pet.getEyePosition(), mob.getEyePosition())
                    || !pet.hasLineOfSight(mob)) continue;
            closest = mob;
            best = score;
        }
        if (closest != null) FamiliarBattle.automatic(p, closest, guard
                ? FamiliarPersonality.Trigger.GUARD_INTRUDER : FamiliarPersonality.Trigger.NEARBY_HOSTILE);
    }

    private static boolean threatens(ServerPlayer p, FamiliarEntity pet, Mob mob) {
        LivingEntity victim = mob.getTarget();
        // A mob threatens when it targets the owner, this pet, or the protected ally.
        return victim == p || victim == pet
                || victim != null && Objects.equals(FamiliarBattle.state(p).protectedEntity, victim.getUUID());
    }

    private static void dropTarget(ServerPlayer p, FamiliarEntity pet, boolean unreachable) {
        var s = FamiliarBattle.state(p);
        // An unreachable target is skipped by observe for 200 ticks.
        if (unreachable) {
            s.unreachable = s.target;
            s.retryAfter = p.tickCount + 200;
        }
        // Only an automatic cast aimed at the dropped target is cancelled; other casts continue.
        if (s.cast != null && s.cast.automatic && Objects.equals(s.cast.target, s.target)) s.cast = null;
        s.target = null;
        s.explicitTarget = false;
        pet.setAggressive(false);
        pet.getNavigation().stop();
        // ENGAGE falls back to FOLLOW, while other orders such as PROTECT remain.
        if (s.order == FamiliarBattle.Order.ENGAGE) s.order = FamiliarBattle.Order.FOLLOW;
    }

    public static void tick(FamiliarEntity pet) {
        ServerPlayer p = pet.owner();
        if (p == null) return;
        var s = FamiliarBattle.state(p);
        FamiliarProfile profile = FamiliarBattle.profile(p);
        if (profile == null) return;
        FamiliarPersonality personality = FamiliarPersonality.of(FamiliarBattle.bond(p));
        // The chosen technique depends on personality and on whether the pet is under explicit
        // orders, meaning an explicit target or PROTECT.
        FamiliarProfile.Technique initiative = personality.initiative(profile,
                s.explicitTarget || s.order == FamiliarBattle.Order.PROTECT);

        // Une cible automatique est abandonnée si elle devient intouchable, sort du territoire ou ne progresse plus.
        LivingEntity target = FamiliarBattle.target(p);
        // Explicit targets ignore the territory rule but still need mayHit.
        if (target != null && (!FamiliarBattle.mayHit(pet, target) || !s.explicitTarget && !inTerritory(p, target))) {
            dropTarget(p, pet, false);
            target = null;
        }
        if (target == null && s.target != null) dropTarget(p, pet, false);
        if (target != null && !s.explicitTarget && !FamiliarDuels.fighting(p)) {
            double distance = pet.distanceTo(target);
            boolean visible = pet.hasLineOfSight(target);
            if (visible) s.lastSeen = p.tickCount;
            // Progress means closing more than half a block on the best distance so far, or being
            // visible within range plus 0.25. With a best of 8, reaching 7.6 is no progress but
            // 7.4 is.
            if (distance < s.bestDistance - 0.5 || visible && distance <= initiative.range() + 0.25) {
                s.bestDistance = distance;
                s.progressAt = p.tickCount;
            }
            // An automatic target unseen for over 100 ticks, or without progress for over 120, is
            // dropped and marked unreachable.
            if (p.tickCount - s.lastSeen > 100 || p.tickCount - s.progressAt > 120) {
                dropTarget(p, pet, true);
                target = null;
            }
        }

        // A running cast takes over all movement this tick.
        if (s.cast != null) {
            FamiliarTechniques.advance(pet);
            return;
        }
        // Un champ actif occupe le compagnon.
        if (FamiliarFields.busy(p)) return;
        // Une garde stationnaire immobilise le compagnon.
        var guard = s.guard;
        // Guard expiry is measured on the FamiliarBattle.now() clock, not on tick counts.
        if (guard != null && guard.until < FamiliarBattle.now()) s.guard = null;
        if (guard != null && guard.kind.equals("stationary")) {
            pet.getNavigation().stop();
            return;
        }
        // Sans cible ni fuite, il flâne autour du maître, ou de l'ancre s'il garde hors travaux.
        if (target == null && s.evadeUntil <= p.tickCount) {
            // A guard outside work mode roams around its anchor; otherwise the pet roams around
            // the owner.
            pet.roam(s.workMode || !guarding(p) ? p.position() : anchor(p));
            return;
        }
        pet.suspendRoaming();

        // Par défaut il rejoint le maître; un gardien se place autour de son ancre.
        Vec3 destination = p.position();
        if (!s.workMode && guarding(p)) {
            destination = anchor(p);
            // With no fixed point, guards sit on a 2-block circle around the anchor, angled by
            // entity id in radians, so several familiars do not stack.
            if (s.protectedPoint == null) destination = destination.add(Math.cos(pet.getId()) * 2,
                    0, Math.sin(pet.getId()) * 2);
        }
        if (target != null) {
            // Le creaking se fige quand sa cible le regarde et prépare une garde.
            if (profile.id().equals("sanctuary:creaking") && observed(pet, target)) {
                pet.getNavigation().stop();
                if (p.tickCount >= s.nextInitiative) {
                    // The guard faces the target and lasts 2000 on the now() clock. Its empty kind
                    // keeps it from being treated as stationary.
                    s.guard = new FamiliarBattle.Guard(pet.getUUID(),
                            target.position().subtract(pet.position()).normalize(),
                            FamiliarBattle.now() + 2000L, 2F, "");
                    s.nextInitiative = p.tickCount + 80;
                }
                return;
            }
            double range = initiative.range();
            double distance = pet.distanceTo(target);
            // With a range above 3, the pet stands profile.distance() from the target on the line
            // through itself, and stays put when already 3 to range blocks away with line of
            // sight.
            if (range > 3D) {
                Vec3 away = pet.position().subtract(target.position()).normalize();
                destination = target.position().add(away.scale(profile.distance()));
                if (distance >= 3D && distance <= range && pet.hasLineOfSight(target))
                    destination = pet.position();
            } else {
                destination = target.position();
                // Beyond 4 blocks, flanking species aim 1.3 blocks to the side of the target,
                // angled by entity id.
                if (FLANK.contains(profile.id()) && distance > 4D) destination = destination.add(
                        new Vec3(Math.cos(pet.getId()), 0D, Math.sin(pet.getId())).scale(1.3D));
            }
            pet.getLookControl().setLookAt(target, 30F, 30F);
            if (distance <= range && pet.hasLineOfSight(target) && p.tickCount >= s.nextInitiative) {
                String result = FamiliarTechniques.begin(pet, initiative, true);
                // A successful start schedules the personality-adjusted cooldown; any other result
                // retries after 20 ticks.
                s.nextInitiative = p.tickCount + (result.equals("activated")
                        ? personality.initiativeCooldown(initiative.cooldown()) : 20);
            }
        }
        if (target == null && s.evadeUntil > p.tickCount) {
            Entity threat = s.threat == null ? null : p.level().getEntity(s.threat);
            // Without a target, the pet flees 4 blocks horizontally from a threat within 6 blocks
            // (36 squared), but only if that point stays within 10 blocks of the owner; otherwise
            // it heads to the owner.
            if (threat != null && threat.isAlive() && pet.distanceToSqr(threat) < 36D) {
                Vec3 away = pet.position().subtract(threat.position()).multiply(1D, 0D, 1D).normalize();
                Vec3 escape = pet.position().add(away.scale(4D));
                destination = escape.distanceToSqr(p.position()) <= 100D ? escape : p.position();
            } else {
                // A vanished or distant threat ends the evasion at once.
                s.threat = null;
                s.evadeUntil = 0;
            }
        }
        // Paths are refreshed at most every 10 ticks. Within 1 block of the destination the pet
        // stops; flyers aim one block higher, and movement uses pursuit speed only while
        // targeting.
        if (p.tickCount - s.lastRepath >= 10) {
            s.lastRepath = p.tickCount;
            if (destination.distanceToSqr(pet.position()) < 1.0) pet.getNavigation().stop();
            else if (CompanionWorld.permitted(p, BlockPos.containing(destination), "move"))
                pet.getNavigation().moveTo(destination.x, destination.y + (pet.motion().flies() ? 1D : 0D),
                        destination.z, target != null ? personality.pursuitSpeed() : 1.15D);
        }
    }

    /** Vrai si la cible regarde vers le compagnon et le voit. */
    private static boolean observed(FamiliarEntity pet, LivingEntity target) {
        // A dot product above 0.65 means the pet lies within about 49 degrees of the target's view
        // direction.
        return target.getLookAngle().dot(pet.getEyePosition().subtract(target.getEyePosition()).normalize()) > 0.65D
                && target.hasLineOfSight(pet);
    }
}
