/*
 * Checks and carries out a familiar's technique casts. validate returns an empty string when a
 * Cast may proceed, or a short reason key when it may not. execute applies the effect chosen by
 * the technique's action, reading the same owner, pet, target, point and direction fields. The
 * shared helpers landing, items and cavity are called by both methods, so the spot, item or cavity
 * that passes the check is recomputed the same way when the effect runs.
 */
package fr.ixrerix.sanctuary.familiar;

import fr.ixrerix.sanctuary.companion.CompanionBudget;
import fr.ixrerix.sanctuary.companion.CompanionProjectiles;
import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionSlimeBlock;
import fr.ixrerix.sanctuary.companion.CompanionWork;
import fr.ixrerix.sanctuary.companion.CompanionWorld;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class FamiliarActions {
    private FamiliarActions() {}

    /**
     * Checks are ordered from general to specific. A dead owner, removed pet or different level
     * gives "unavailable". A target beyond range plus two blocks, or out of the pet's sight, gives
     * "blocked": with range 6 that is past 8 blocks, compared squared as 64.
     */
    public static String validate(FamiliarTechniques.Cast c) {
        var t = c.technique; var p = c.owner; var target = c.target();
        var pet = c.pet;
        if (!p.isAlive() || pet.isRemoved() || pet.level() != p.level()) return "unavailable";
        if (target != null && (target.distanceToSqr(pet) > Math.pow(t.range() + 2, 2)
                || !pet.hasLineOfSight(target))) return "blocked";
        return switch (t.action()) {
            // STRIKE uses the exact range, so a target between range and range+2 gets
            // "out_of_range" instead of "blocked".
            case STRIKE -> target == null ? "no_target"
                    : pet.distanceToSqr(target) > Math.pow(t.range(), 2) ? "out_of_range" : "";
            // from_above needs the cast origin at least one block above the target's feet. flank
            // refuses when the pet lies within about 72 degrees of where the target looks, which
            // is a dot product above 0.3.
            case CHARGE, INTERCEPT -> target == null ? "no_target"
                    : t.effect().equals("from_above") && c.origin.y < target.getY() + 1 ? "need_height"
                    : t.effect().equals("flank") && target.getLookAngle().dot(pet.position().subtract(target.position()).normalize()) > .3 ? "need_flank" : "";
            case CLEANSE -> target != null && (target.hasEffect(MobEffects.POISON) || target.hasEffect(MobEffects.HUNGER)) ? "" : "no_effect";
            case HEAL -> target instanceof FamiliarEntity f && f.getHealth() < f.getMaxHealth() ? "" : "no_effect";
            // Only automatic casts on a target that is neither burning nor short of air are
            // refused. Manual casts and casts with a null target always pass.
            case WATER -> target != null && !target.isOnFire() && target.getAirSupply() >= target.getMaxAirSupply()
                    && c.automatic ? "no_effect" : "";
            case PICKUP -> items(c).isEmpty() ? "no_items" : "";
            case DELIVERY -> target != null && target != p && !p.getOffhandItem().isEmpty() ? "" : "need_delivery";
            case FOOD -> p.getOffhandItem().isEmpty() ? "need_supply" : "";
            // Requires an airborne target whose vertical motion is not zero or upward.
            case GLIDE -> target != null && !target.onGround() && (!(target.getDeltaMovement().y >= 0)) ? "" : "need_fall";
            // Consent is checked before a landing spot is searched, so a refused target never
            // costs the landing scan.
            case DASH, LEAP, RESCUE -> target == null || !movementAlly(p, target) ? "need_consent"
                    : landing(c, target) == null ? "need_landing" : "";
            // Both ends of the swap must be safe: the owner at the pet's spot and the pet at the
            // owner's spot.
            case SWAP -> FamiliarTechniques.safe(p, p, pet.position(), true) && FamiliarTechniques.safe(p, pet, p.position(), true) ? "" : "need_landing";
            // The portal point must be at least one block from the pet, and the owner must be able
            // to stand just above it.
            case PORTAL -> c.point.distanceToSqr(pet.position()) < 1 || !FamiliarTechniques.safe(p, p, c.point.add(0, .05, 0), true) ? "need_landing" : "";
            case REDSTONE -> redstone(c) ? "" : "need_redstone";
            case PLATFORM -> !p.level().getBlockState(BlockPos.containing(c.point)).isAir()
                    || !CompanionWorld.permitted(p, BlockPos.containing(c.point), "platform") ? "need_landing" : "";
            case CAVITY -> cavity(c) == null ? "no_cavity" : "";
            // TRACK ignores line of sight. A current battle target is enough even when nothing is
            // nearby.
            case MARK, TRACK, DECOY -> nearby(c, t.range(), t.action() != FamiliarProfile.Action.TRACK).isEmpty()
                    && FamiliarBattle.target(p) == null ? "no_target" : "";
            default -> "";
        };
    }

    public static void execute(FamiliarTechniques.Cast c) {
        var t = c.technique; var p = c.owner; var pet = c.pet; var target = c.target();
        switch (t.action()) {
            case STRIKE, CHARGE, INTERCEPT -> {
                if (target == null) break;
                // When the main hit fails, knockback and splash damage are both skipped.
                if (!FamiliarTechniques.hit(c, target, t.power())) break;
                if (t.action() != FamiliarProfile.Action.STRIKE) FamiliarTechniques.push(c, target,
                        c.direction.scale(.4).add(0, .15, 0));
                // Multi-count techniques splash other enemies around the target at 60% power, e.g.
                // power 5 deals 3.
                if (t.count() > 1) for (var e : FamiliarTechniques.enemies(c, target.position(), t.radius()))
                    if (e != target) FamiliarTechniques.hit(c, e, t.power() * .6f);
            }
            case CLEANSE -> { if (target != null) { target.removeEffect(MobEffects.POISON); target.removeEffect(MobEffects.HUNGER); FamiliarTechniques.learnHelp(c); } }
            case HEAL -> { if (target instanceof FamiliarEntity f) FamiliarFields.heal(c, f); }
            case WATER -> {
                // A radius over 2 affects up to eight visible allies. Otherwise only the target is
                // affected, or the owner when there is no target.
                var recipients = t.radius() > 2 ? allies(c, t.radius())
                        : target == null ? List.of(p) : List.of(target);
                for (var e : recipients) {
                    // && binds tighter than ||, so help is learned for burning entities or for
                    // submerged ones short of air.
                    if (e.isOnFire() || e.isInWater() && e.getAirSupply() < e.getMaxAirSupply())
                        FamiliarTechniques.learnHelp(c);
                    e.clearFire();
                    if (e.isInWater() && e.getAirSupply() < e.getMaxAirSupply()) {
                        // The amount is capped at the missing air: power 100, max 300, current 250
                        // adds 50. CompanionBudget.air may reduce it further for players.
                        int amount = (int) Math.min(t.power(), e.getMaxAirSupply() - e.getAirSupply());
                        if (e instanceof ServerPlayer sp) amount = CompanionBudget.air(sp, amount);
                        e.setAirSupply(e.getAirSupply() + amount);
                    }
                }
                p.level().sendParticles(ParticleTypes.SPLASH, pet.getX(), pet.getY() + .5, pet.getZ(), 6, .3, .3, .3, 0);
            }
            case PICKUP -> { var found = items(c); if (!found.isEmpty()) FamiliarFields.pickup(c, found.getFirst()); }
            case DELIVERY -> FamiliarFields.cargo(c, target, c.point, c.supply);
            case FOOD -> FamiliarFields.cargo(c, null, c.point, c.supply);
            // The target is escorted toward a point three blocks below its current position.
            case GLIDE -> FamiliarFields.escort(c, target, target.position().add(0, -3, 0));
            case DASH, LEAP, RESCUE -> {
                var at = target == null ? null : landing(c, target); if (at != null) FamiliarFields.escort(c, target, at);
            }
            case SWAP -> {
                var at = pet.position(); var back = p.position();
                // The path and both landing spots are checked again at execution. Fall distance is
                // reset so the owner takes no stored fall damage after the swap.
                if (CompanionWorld.teleportPath(p, at) && FamiliarTechniques.safe(p,p,at,true) && FamiliarTechniques.safe(p,pet,back,true)) {
                    p.teleportTo(at.x, at.y, at.z); pet.teleportTo(back.x, back.y, back.z); p.fallDistance = 0;
                }
            }
            case PORTAL -> FamiliarFields.add(c, "portal", pet.position(), 1.5, t.duration());
            // The point is nudged 0.05 back along the cast direction before being rounded to a
            // block position.
            case REDSTONE -> FamiliarFields.redstone(c, BlockPos.containing(c.point.subtract(c.direction.scale(.05))));
            case PLATFORM -> {
                var pos = BlockPos.containing(c.point);
                // The slime block is only placed into air, so existing blocks are never replaced.
                if (p.level().getBlockState(pos).isAir()) p.level().setBlockAndUpdate(pos, CompanionSlimeBlock.BLOCK.defaultBlockState());
            }
            case CAVITY -> { var at = cavity(c); if (at != null) CompanionService.marker(p, at, 0xFFF1C86D, t.duration(), "marked"); }
            case MARK, TRACK -> {
                for (var e : nearby(c, t.range(), t.action() == FamiliarProfile.Action.MARK)) {
                    // The bat profile skips entities whose squared speed is under 1e-4, i.e.
                    // moving less than 0.01 blocks per tick.
                    if (FamiliarBattle.profile(p).id().equals("sanctuary:bat")
                            && e.getDeltaMovement().lengthSqr() < 1.0e-4) continue;
                    CompanionService.marker(p, e.getBoundingBox().getCenter(), 0xFFF1C86D, t.duration(), "marked");
                }
            }
            case DECOY -> {
                // Only the first non-boss mob is lured, and the decoy field is added only then.
                // The sound plays either way.
                for (var e : nearby(c, t.range(), true)) if (e instanceof Mob mob && !CompanionWorld.boss(e)) {
                    mob.setTarget(pet); mob.getNavigation().moveTo(pet, 1); FamiliarFields.add(c, "decoy", c.point, 3, t.duration()); break;
                }
                p.level().playSound(null, pet.blockPosition(), SoundEvents.PARROT_AMBIENT, SoundSource.NEUTRAL, .5f, 1.2f);
            }
            case ARROW, SPIT, SNOWBALL, FIREBALL, WIND, SKULL, POTION -> FamiliarProjectiles.launch(c);
            case BEAM -> {
                if (target == null) break;
                var end = target.getBoundingBox().getCenter(); var from = pet.getEyePosition();
                // About three particles per block are drawn, capped at 40. At distance 5 there are
                // 15 steps, at fractions i/15.
                for (int i = 0; i < Math.min(40.0, from.distanceTo(end) * 3); i++) {
                    var at = from.lerp(end, i / Math.max(1.0, from.distanceTo(end) * 3));
                    p.level().sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 1, 0, 0, 0, 0);
                }
                FamiliarTechniques.hit(c, target, t.power());
                p.level().playSound(null, pet.blockPosition(), SoundEvents.GUARDIAN_ATTACK, SoundSource.NEUTRAL, .8f, 1);
            }
            case FANGS -> {
                if (target == null) break;
                // Count is 4 for single-count techniques and 8 otherwise. Multi-count techniques
                // place a ring of radius 2 at 45-degree steps around the pet. Single-count
                // techniques place evenly spaced fangs along the line to the target.
                int count = Math.min(8, t.count() == 1 ? 4 : 8); var delta = target.position().subtract(pet.position());
                for (int i = 1; i <= count; i++) {
                    var at = t.count() > 1 ? pet.position().add(Math.cos(i * Math.PI / 4) * 2, 0, Math.sin(i * Math.PI / 4) * 2)
                            : pet.position().add(delta.scale(i / (double) count));
                    // Each fang needs attack permission and a non-air block beneath it. The i*2
                    // warmup staggers the fangs outward in time.
                    if (CompanionWorld.permitted(p, BlockPos.containing(at), "attack")
                            && !p.level().getBlockState(BlockPos.containing(at).below()).isAir()) {
                        var fang = new EvokerFangs(p.level(), at.x, at.y, at.z, pet.getYRot(), i * 2, pet);
                        fang.setAttached(CompanionProjectiles.VISUAL_FANGS, true); p.level().addFreshEntity(fang);
                        FamiliarFields.add(c, "fang", at, 1, 20 + i * 2);
                    }
                }
            }
            case EXPLOSION -> {
                for (var e : FamiliarTechniques.enemies(c, pet.position(), t.radius())) {
                    FamiliarTechniques.hit(c, e, t.power()); FamiliarTechniques.push(c, e, e.position().subtract(pet.position()).normalize().scale(.6));
                }
                p.level().sendParticles(ParticleTypes.EXPLOSION_EMITTER, pet.getX(), pet.getY(), pet.getZ(), 1, 0, 0, 0, 0);
                p.level().playSound(null, pet.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.NEUTRAL, 1, 1);
            }
            // The field kind is the action name in lower case, e.g. BREATH becomes "breath".
            case BREATH, ZONE, WEB, CLOUD -> FamiliarFields.add(c, t.action().name().toLowerCase(Locale.ROOT), c.point, t.radius(), t.duration());
            case PUSH, REBOUND -> {
                // REBOUND with a target throws only that target along the cast direction with 0.4
                // lift. PUSH throws every nearby enemy away from the pet with 0.1 lift.
                var list = t.action() == FamiliarProfile.Action.REBOUND && target != null ? List.of(target) : FamiliarTechniques.enemies(c, pet.position(), t.radius());
                for (var e : list) {
                    var d = t.action() == FamiliarProfile.Action.REBOUND ? c.direction : e.position().subtract(pet.position()).normalize();
                    FamiliarTechniques.push(c, e, d.scale(t.power()).add(0, t.action() == FamiliarProfile.Action.REBOUND ? .4 : .1, 0));
                }
                p.level().sendParticles(ParticleTypes.GUST, pet.getX(), pet.getY() + .5, pet.getZ(), 4, .3, .3, .3, 0);
            }
            case PULL -> { if (target != null) FamiliarTechniques.push(c, target, pet.position().subtract(target.position()).normalize().scale(.6)); }
            case ROOT -> {
                var list = target == null ? FamiliarTechniques.enemies(c, pet.position(), t.radius()) : List.of(target);
                // Enemies get slowness II (amplifier 2) for 30 ticks, and only when control allows
                // it.
                for (var e : list) if (FamiliarTechniques.control(e)) e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2), pet);
            }
            case GUARD -> {
                var beneficiary = target == null ? p : target;
                var facing = FamiliarBattle.target(p) == null ? p.getLookAngle()
                        : FamiliarBattle.target(p).position().subtract(pet.position()).normalize();
                // The guard expires at FamiliarBattle.now() plus the duration scaled by 50, e.g.
                // duration 40 adds 2000. The guard faces the battle target when one exists,
                // otherwise the owner's look direction.
                FamiliarBattle.state(p).guard = new FamiliarBattle.Guard(beneficiary.getUUID(), facing, FamiliarBattle.now() + t.duration() * 50L, t.power(), t.effect());
                FamiliarBattle.state(p).guard.cast = c;
                if (t.effect().equals("stationary")) pet.getNavigation().stop();
            }
            case VANISH -> {
                if (t.effect().equals("play_dead")) {
                    pet.getNavigation().stop(); pet.setPose(Pose.SLEEPING); FamiliarFields.add(c, "play_dead", pet.position(), 1, t.duration());
                } else pet.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, t.duration()), pet);
                // Mobs within 8 blocks that target the pet are redirected onto the owner.
                for (var e : nearby(c, 8, true)) if (e instanceof Mob mob && mob.getTarget() == pet) mob.setTarget(p);
            }
            case ANCHOR -> FamiliarFields.add(c, "anchor", target == null ? pet.position() : target.position(), t.radius(), t.duration());
            case RALLY -> {
                for (var e : allies(c, t.range())) {
                    // Each nearby familiar's owner is commanded to follow, and the familiar walks
                    // to this pet.
                    if (e instanceof FamiliarEntity ally) { FamiliarBattle.command(ally.owner(), "follow"); ally.getNavigation().moveTo(pet, 1.1); }
                }
            }
        }
    }

    /**
     * Riders and mounts are excluded. A player other than the owner counts only while sneaking.
     */
    public static boolean movementAlly(ServerPlayer p, LivingEntity e) {
        return FamiliarTechniques.ally(p, e) && !e.isPassenger() && !e.isVehicle()
                && (e == p || !(e instanceof Player) || e.isShiftKeyDown());
    }

    /**
     * RESCUE aims at the cast origin and other actions aim at the cast point. An aim within one
     * block of the entity is moved three blocks along the owner's horizontal look. Heights 0, +1,
     * -1, +2 and -2 above the floored aim are tried in order. Each candidate must lie within 8
     * blocks (64 squared) and be safe, and the straight path is sampled at 12 points. The first
     * candidate that passes every check is returned.
     */
    public static Vec3 landing(FamiliarTechniques.Cast c, LivingEntity entity) {
        var p = c.owner; var desired = c.technique.action() == FamiliarProfile.Action.RESCUE ? c.origin : c.point;
        if (desired.distanceToSqr(entity.position()) < 1) desired = entity.position()
                .add(new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z).normalize().scale(3));
        for (int dy : new int[]{0, 1, -1, 2, -2}) {
            var at = new Vec3(desired.x, Math.floor(desired.y) + dy + .02, desired.z);
            if (at.distanceToSqr(entity.position()) > 64) continue;
            if (!FamiliarTechniques.safe(p, entity, at, true)) continue;
            boolean clear = true;
            for (int i = 1; i <= 12 && clear; i++)
                clear = FamiliarTechniques.safe(p, entity, entity.position().lerp(at, i / 12.0), false);
            if (clear) return at;
        }
        return null;
    }

    private static List<LivingEntity> allies(FamiliarTechniques.Cast c, double range) {
        // The box query is narrowed to a sphere by the squared-distance test, then to at most
        // eight visible allies.
        return c.owner.level().getEntitiesOfClass(LivingEntity.class, c.pet.getBoundingBox().inflate(range),
                e -> FamiliarTechniques.ally(c.owner, e) && e.distanceToSqr(c.pet) <= range * range && c.pet.hasLineOfSight(e)).stream().limit(8).toList();
    }

    private static List<LivingEntity> nearby(FamiliarTechniques.Cast c, double range, boolean sight) {
        // Up to sixteen enemies are returned. Sight is optional, and each position needs "target"
        // permission.
        return c.owner.level().getEntitiesOfClass(LivingEntity.class, c.pet.getBoundingBox().inflate(range),
                e -> FamiliarBattle.enemy(c.owner, e) && e.distanceToSqr(c.pet) <= range * range
                        && (!sight || c.pet.hasLineOfSight(e)) && CompanionWorld.permitted(c.owner, e.blockPosition(), "target")).stream().limit(16).toList();
    }

    static List<ItemEntity> items(FamiliarTechniques.Cast c) {
        // Automatic pickups accept only items matching the owner's offhand stack. Results are
        // sorted nearest first and capped at eight, and execute takes the first.
        return c.owner.level().getEntitiesOfClass(ItemEntity.class, c.pet.getBoundingBox().inflate(c.technique.range()),
                e -> CompanionWork.free(c.owner, e) && c.pet.hasLineOfSight(e)
                        && (c.technique.action() != FamiliarProfile.Action.PICKUP || !c.automatic
                        || !c.owner.getOffhandItem().isEmpty() && ItemStack.isSameItemSameComponents(e.getItem(), c.owner.getOffhandItem()))).stream()
                .sorted(Comparator.comparingDouble(c.pet::distanceToSqr)).limit(8).toList();
    }

    private static boolean redstone(FamiliarTechniques.Cast c) {
        // Only buttons and levers within range qualify, and the owner needs "use" permission on
        // them.
        BlockHitResult hit = CompanionWorld.block(c.owner, c.technique.range(), false);
        if (hit == null) return false;
        Block block = c.owner.level().getBlockState(hit.getBlockPos()).getBlock();
        return (block instanceof ButtonBlock || block instanceof LeverBlock)
                && CompanionWorld.permitted(c.owner, hit.getBlockPos(), "use");
    }

    private static Vec3 cavity(FamiliarTechniques.Cast c) {
        // The probe range is capped at 4. The block behind the hit face must be permitted and air,
        // and its center is returned.
        var hit = CompanionWorld.block(c.owner, Math.min(4, c.technique.range()), false);
        if (hit == null) return null;
        var behind = hit.getBlockPos().relative(hit.getDirection().getOpposite());
        return CompanionWorld.permitted(c.owner, behind, "probe") && c.owner.level().getBlockState(behind).isAir() ? Vec3.atCenterOf(behind) : null;
    }
}
