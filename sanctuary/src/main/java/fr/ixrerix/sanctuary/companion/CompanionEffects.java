/*
 * Keeps short-lived companion effects for each living entity, one per Kind, and applies them on
 * every server tick. add stores an Effect in a weak map of EnumMaps and replaces a live one only
 * with a larger value; get, has and value report an effect only while live() holds. tick walks
 * copies of that map, drops dead effects, and runs each kind's behaviour: healing and damage over
 * time, movement clamps, fluid walking and fear navigation. It then rewrites movement speed
 * modifiers and removes targets left with no effects. incoming, heal and fall scale amounts from
 * the live effects; clear drops one server's entries from all the weak maps.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.ProgressEffects;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;

public final class CompanionEffects {
    /**
     * Each kind takes one slot per target, so a target holds at most one effect of each kind at a
     * time.
     */
    public enum Kind {
        SLOW, FEEBLE, WOUND, HEAL, POISON, DECAY, AIR, SPEED, DEFENCE, MELEE_DEFENCE, KNOCKBACK,
        SHELL, PROJECTILE_GUARD, PARRY, CUSHION, REBOUND, GLIDE, ANCHOR, CLIMB, SUSPEND, ROOT, LAVA_WALK,
        WATER_WALK, MARK, FEAR, DISTRACT, PUFFER, ROLL_GUARD, RETURN_STRIKE, DRAGON, SUREFOOT, ROOTED
    }

    /**
     * The final fields are fixed at creation; used, support, delivered and lastHurtAt are mutable
     * state that tick and callers update.
     */
    public static final class Effect {
        public final ServerPlayer source;
        public final LivingEntity target;
        public final CompanionType type;
        public final Kind kind;
        public final int start;
        public final int end;
        public final float value;
        public final Vec3 anchor;
        public final CompanionCombat.Cast cast;
        /**
         * Once set, live() returns false, so the effect stops counting immediately and is removed
         * on the next sweep.
         */
        public boolean used;
        public BlockPos support;
        /**
         * Healing already applied by a HEAL effect, so each tick adds only the difference up to
         * the new total.
         */
        public float delivered;
        public int lastHurtAt;

        public Effect(ServerPlayer source, LivingEntity target, Kind kind, int ticks, float value,
                Vec3 anchor, CompanionCombat.Cast cast) {
            this.source = source;
            this.target = target;
            // The companion the source has equipped now; live() ends the effect as soon as the
            // equipped companion differs.
            type = CompanionService.equipped(source);
            this.kind = kind;
            // Start and end are server tick counts: created at tick 1000 for 100 ticks, the effect
            // is live through tick 1099.
            start = source.level().getServer().getTickCount();
            end = start + ticks;
            this.value = value;
            this.anchor = anchor;
            this.cast = cast;
            // Snapshot of the target's last hurt time; for players it comes from the runtime
            // record, for others from tickCount minus hurtTime.
            lastHurtAt = target instanceof ServerPlayer player ? CompanionService.runtime(player).lastHurt : target.tickCount - target.hurtTime;
        }

        public boolean live() {
            // Ally buffs placed on another player end when that player is unavailable or does not
            // accept allies.
            if (target instanceof ServerPlayer ally && ally != source
                    && Set.of(Kind.HEAL, Kind.AIR, Kind.SPEED, Kind.DEFENCE, Kind.MELEE_DEFENCE,
                    Kind.KNOCKBACK, Kind.DRAGON).contains(kind)
                    && (!CompanionService.available(ally) || !CompanionService.record(ally).acceptAllies()))
                return false;
            // Elder guardian air and defence need the target in water and within 4 blocks of the
            // anchor (16 is the squared distance).
            if (type == CompanionType.ELDER_GUARDIAN && (kind == Kind.AIR || kind == Kind.DEFENCE)
                    && (!target.isInWater() || target.position().distanceToSqr(anchor) > 16)) return false;
            // Creaking defence and knockback hold only while the source itself is ROOTed and the
            // target is within 3 blocks of it.
            if (type == CompanionType.CREAKING && (kind == Kind.DEFENCE || kind == Kind.KNOCKBACK)
                    && (!CompanionEffects.has(source, Kind.ROOT) || target.distanceToSqr(source) > 9)) return false;
            // Dolphin speed needs a swimming player who may swim and has food above 6.
            if (type == CompanionType.DOLPHIN && kind == Kind.SPEED
                    && (!(target instanceof ServerPlayer swimmer) || !swimmer.isInWater()
                    || !ProgressEffects.canSwim(swimmer) || swimmer.getFoodData().getFoodLevel() <= 6)) return false;
            // Checks shared by every kind: not consumed, target alive in the source's level,
            // source still available with the same companion, and end not yet reached.
            return !used && target.isAlive() && !target.isRemoved() && target.level() == source.level()
                    && CompanionService.available(source) && CompanionService.equipped(source) == type
                    && source.level().getServer().getTickCount() < end;
        }
    }

    /**
     * Weak keys let unloaded or dead entities be collected without explicit cleanup.
     */
    private static final Map<LivingEntity, EnumMap<Kind, Effect>> EFFECTS = new WeakHashMap<>();
    /**
     * Server tick after which a player may be slowed again.
     */
    private static final Map<LivingEntity, Integer> CONTROL_READY = new WeakHashMap<>();
    private static final Map<LivingEntity, Integer> FEAR_READY = new WeakHashMap<>();
    private static final List<Holder<Attribute>> ATTRIBUTES = List.of(Attributes.MOVEMENT_SPEED, Attributes.KNOCKBACK_RESISTANCE);

    private CompanionEffects() {
    }

    /**
     * Returns null both when nothing is stored and when the stored effect is no longer live; stale
     * entries stay until tick removes them.
     */
    public static Effect get(LivingEntity target, Kind kind) {
        EnumMap<Kind, Effect> values = EFFECTS.get(target);
        Effect effect = values == null ? null : values.get(kind);
        return effect != null && effect.live() ? effect : null;
    }

    /**
     * Absent effects read as 0, so callers can use the result directly as a reduction fraction.
     */
    public static float value(LivingEntity target, Kind kind) {
        Effect e = get(target, kind);
        return e == null ? 0 : e.value;
    }

    public static boolean has(LivingEntity target, Kind kind) {
        return get(target, kind) != null;
    }

    public static boolean suspended(LivingEntity target) {
        return has(target, Kind.SUSPEND) || has(target, Kind.DRAGON);
    }

    /**
     * Durations must be 1 to 1200 ticks and the value finite, or this throws. A live effect with
     * an equal or higher value is kept and returned, so its duration is not refreshed: a live SLOW
     * of 0.2 stays when 0.15 arrives, but 0.3 replaces it with a fresh duration.
     */
    public static Effect add(ServerPlayer source, LivingEntity target, Kind kind, int ticks, float value, Vec3 anchor, CompanionCombat.Cast cast) {
        if (ticks < 1 || ticks > 1200 || !Float.isFinite(value)) throw new IllegalArgumentException("Invalid finite effect");
        EnumMap<Kind, Effect> values = EFFECTS.computeIfAbsent(target, k -> new EnumMap<>(Kind.class));
        Effect previous = values.get(kind);
        if (previous != null && previous.live() && previous.value >= value) return previous;
        Effect effect = new Effect(source, target, kind, ticks, value, anchor, cast);
        values.put(kind, effect);
        return effect;
    }

    public static Effect add(ServerPlayer source, LivingEntity target, Kind kind, int ticks, float value) {
        // The target's current position becomes the anchor, and no cast is attached.
        return add(source, target, kind, ticks, value, target.position(), null);
    }

    /**
     * The source is ignored; the answer is the same as canRecover.
     */
    public static boolean recovery(ServerPlayer source, ServerPlayer target, boolean air) { return canRecover(target, air); }

    public static boolean canRecover(ServerPlayer target, boolean air) {
        // Air needs nearly a full unit left in its pool, while health needs only a positive
        // remainder above 0.00001.
        return CompanionBudget.remaining(target, air ? CompanionBudget.Pool.AIR : CompanionBudget.Pool.HEALTH) > (air ? 0.999999D : 0.00001D);
    }

    /**
     * Server tick at which the entity's current hard control window closes.
     */
    private static final Map<LivingEntity, Integer> HARD_END = new WeakHashMap<>();

    /**
     * ROOTED carries value 0 and lasts only as long as hardControl allows; a zero allowance
     * applies nothing.
     */
    public static void root(ServerPlayer source, LivingEntity target, int ticks) {
        int allowed = hardControl(target, ticks);
        if (allowed > 0) add(source, target, Kind.ROOTED, allowed, 0);
    }

    // Hard control lasts at most 60 ticks, followed by 120 ticks of immunity.
    private static int hardControl(LivingEntity target, int ticks) {
        // Players and bosses are never hard controlled.
        if (target instanceof Player || CompanionWorld.boss(target)) return 0;
        int now = target.level().getServer().getTickCount();
        // The -1000 default puts a never-controlled target past its immunity, so the first request
        // opens a window.
        int end = HARD_END.getOrDefault(target, -1000);
        if (now >= end && now < end + 120) return 0;
        // A new window opens only after 120 ticks of immunity have passed. For example, a window
        // opened at tick 500 ends at 560; a 100-tick request at 530 gets 30 ticks, and requests
        // from 560 to 679 get 0.
        if (now >= end + 120) { end = now + Math.min(60, ticks); HARD_END.put(target, end); }
        return Math.max(0, Math.min(ticks, end - now));
    }

    public static void slow(ServerPlayer source, LivingEntity target, float amount, int ticks) {
        // Bosses are exempt from slowing.
        if (CompanionWorld.boss(target)) return;
        int now = source.level().getServer().getTickCount();
        // Players get at most 20% slow for 40 ticks, then a cooldown of the duration plus 120
        // ticks: slowed at tick 1000, the next slow lands at 1160 or later.
        if (target instanceof Player) {
            if (CONTROL_READY.getOrDefault(target, 0) > now) return;
            amount = Math.min(0.20F, amount); ticks = Math.min(40, ticks);
            // The cooldown is set even if add keeps a stronger existing slow.
            CONTROL_READY.put(target, now + ticks + 120);
        }
        add(source, target, Kind.SLOW, ticks, amount);
    }

    public static void fear(ServerPlayer source, LivingEntity target, int ticks, Vec3 from, boolean distract) {
        // Only non-boss mobs can be feared, and fear shares the hard control window with rooting.
        if (!(target instanceof Mob) || CompanionWorld.boss(target)) return;
        ticks = hardControl(target, ticks); if (ticks < 1) return;
        // The from point is stored as the anchor: FEAR runs away from it, DISTRACT walks toward
        // it.
        add(source, target, distract ? Kind.DISTRACT : Kind.FEAR, ticks, 0, from, null);
    }

    /**
     * Recomputes speed modifiers after removal; maps left empty are removed later by tick.
     */
    public static void removeOwner(ServerPlayer source) {
        for (Map.Entry<LivingEntity, EnumMap<Kind, Effect>> entry : EFFECTS.entrySet()) {
            entry.getValue().values().removeIf(e -> e.source == source);
            updateAttributes(entry.getKey());
        }
    }

    public static void clear(MinecraftServer server) {
        // Removes only entries whose entity belongs to the given server, leaving other servers'
        // state untouched.
        EFFECTS.keySet().removeIf(e -> e.level().getServer() == server);
        CONTROL_READY.keySet().removeIf(e -> e.level().getServer() == server);
        HARD_END.keySet().removeIf(e -> e.level().getServer() == server);
        FEAR_READY.keySet().removeIf(e -> e.level().getServer() == server);
    }

    public static void tick(MinecraftServer server) {
        // Copies of the entries and values let maps change during the loop, including removal of
        // the whole target at the end.
        for (Map.Entry<LivingEntity, EnumMap<Kind, Effect>> entry : new ArrayList<>(EFFECTS.entrySet())) {
            LivingEntity target = entry.getKey();
            // Entities of other servers sharing these static maps are skipped.
            if (target.level().getServer() != server) continue;
            for (Effect e : new ArrayList<>(entry.getValue().values())) {
                // Dead effects are removed at once and get no behaviour this tick.
                if (!e.live()) { entry.getValue().remove(e.kind); continue; }
                int age = server.getTickCount() - e.start;
                if (target instanceof ServerPlayer player && (e.kind == Kind.HEAL || e.kind == Kind.ANCHOR
                        || e.kind == Kind.ROOT || e.kind == Kind.AIR || e.kind == Kind.SHELL)) {
                    // HEAL on a player ends as soon as the player is hurt after the effect was
                    // created.
                    if (e.kind == Kind.HEAL && CompanionService.runtime(player).lastHurt > e.lastHurtAt) { e.used = true; continue; }
                    // For these companions, healing also stops once the player attacks after the
                    // effect started.
                    if (e.kind == Kind.HEAL && (e.type == CompanionType.ZOMBIE || e.type == CompanionType.AXOLOTL
                            || e.type == CompanionType.ZOMBIE_VILLAGER)
                            && CompanionService.runtime(player).lastAttack > e.start) { e.used = true; continue; }
                    // Standing effects end when the player moves more than 0.3 blocks from the
                    // anchor (0.09 squared) or attacks.
                    if ((e.kind == Kind.ANCHOR || e.kind == Kind.ROOT || e.kind == Kind.SHELL
                            || (e.kind == Kind.AIR && e.type == CompanionType.NAUTILUS))
                            && (player.position().distanceToSqr(e.anchor) > 0.09
                            || CompanionService.runtime(player).lastAttack > e.start)) { e.used = true; continue; }
                }
                if (target instanceof ServerPlayer guarded
                        && Set.of(Kind.SHELL, Kind.PROJECTILE_GUARD, Kind.PARRY, Kind.ROLL_GUARD).contains(e.kind))
                    CompanionZones.guardAllowance(guarded);
                switch (e.kind) {
                    case HEAL -> {
                        // Healing grows linearly to the full value at the end. With 6 over 60
                        // ticks, age 0 gives 0.1 and age 29 gives 3; only the gap over delivered
                        // is applied.
                        float total = e.value * Math.min(age + 1, e.end - e.start) / (e.end - e.start);
                        if (total > e.delivered) {
                            // Player healing goes through the companion budget; other entities
                            // heal directly.
                            if (target instanceof ServerPlayer recipient) CompanionBudget.heal(recipient, total - e.delivered);
                            else target.heal(total - e.delivered);
                            e.delivered = total;
                        }
                        if (age % 20 == 0) particles(e, ParticleTypes.HEART);
                    }
                    case POISON, DECAY -> {
                        // Damage comes once per 20 ticks and only with a cast. Each pulse is value
                        // times 20 over the duration: 4 over 100 ticks gives 0.8 per pulse, first
                        // at age 19.
                        if ((age + 1) % 20 == 0 && e.cast != null) {
                            float damage = e.value * 20 / (e.end - e.start);
                            // POISON leaves at least 1 health and so never kills.
                            if (e.kind == Kind.POISON) damage = Math.min(damage, Math.max(0, target.getHealth() - 1));
                            if (damage > 0) CompanionCombat.hit(e.cast, target, damage);
                            particles(e, ParticleTypes.SPORE_BLOSSOM_AIR);
                        }
                    }
                    case AIR -> {
                        if (e.type == CompanionType.ELDER_GUARDIAN && target.position().distanceToSqr(e.anchor) > 16) e.used = true;
                    }
                    case GLIDE, DRAGON -> {
                        // Landing ends the effect, but not during the first two ticks, so an
                        // effect started on the ground survives its launch.
                        if (target.onGround() && age > 2) { e.used = true; break; }
                        // DRAGON also ends beyond 40 blocks from its anchor.
                        if (e.kind == Kind.DRAGON && target.position().distanceToSqr(e.anchor) > 1600) { e.used = true; break; }
                        Vec3 velocity = target.getDeltaMovement();
                        // Fall distance is reset while descending and descent is capped at 0.1 per
                        // tick; syncVelocity sends the change to the client.
                        if (velocity.y < 0) target.fallDistance = 0;
                        if (velocity.y < -0.1) { target.setDeltaMovement(velocity.x, -0.1, velocity.z); target.syncVelocity = true; }
                        if (age % 5 == 0) particles(e, ParticleTypes.CLOUD);
                    }
                    case ANCHOR, ROOT, ROOTED -> {
                        // Motion is zeroed every tick while the effect lasts.
                        target.setDeltaMovement(0, 0, 0); target.syncVelocity = true;
                    }
                    case CLIMB -> {
                        // Climbing ends 2 blocks above the anchor; against a wall the upward speed
                        // is the smaller of 0.12 and the height left, so at 1.95 above it is 0.05.
                        if (target.getY() > e.anchor.y + 2.01) { e.used = true; break; }
                        if (target.horizontalCollision) {
                            Vec3 v = target.getDeltaMovement();
                            target.setDeltaMovement(v.x, Math.min(0.12, (2 - (target.getY() - e.anchor.y))), v.z);
                            target.syncVelocity = true;
                        }
                    }
                    case SUSPEND -> {
                        // Ends when moved over 0.6 blocks from the anchor, with no support block,
                        // an unloaded chunk, a support without collision, or without permission.
                        if (target.position().distanceToSqr(e.anchor) > 0.36 || e.support == null
                                || !target.level().hasChunkAt(e.support) || target.level().getBlockState(e.support).getCollisionShape(target.level(), e.support).isEmpty()
                                || !CompanionWorld.permitted(e.source, e.support, "support")) e.used = true;
                        else { target.setDeltaMovement(0, 0, 0); target.syncVelocity = true; if (age % 10 == 0) particles(e, ParticleTypes.END_ROD); }
                    }
                    case LAVA_WALK, WATER_WALK -> {
                        // After 5 ticks, near-stillness (horizontal speed under 0.02 blocks per
                        // tick) ends the walk.
                        if (age > 5 && target.getDeltaMovement().horizontalDistanceSqr() < 0.0004) { e.used = true; break; }
                        BlockPos pos = target.blockPosition().below();
                        TagKey<Fluid> tag = e.kind == Kind.LAVA_WALK ? FluidTags.LAVA : FluidTags.WATER;
                        // The value is the allowed radius in blocks around the anchor.
                        if (target.position().distanceToSqr(e.anchor) > e.value * e.value) { e.used = true; break; }
                        // Applies only over the matching fluid and while not rising.
                        if (target.level().hasChunkAt(pos) && target.level().getFluidState(pos).is(tag)
                                && target.getDeltaMovement().y <= 0) {
                            double surface = pos.getY() + target.level().getFluidState(pos).getHeight(target.level(), pos);
                            // A target from 0.1 below to 0.25 above the surface is snapped just
                            // above it with vertical motion removed and onGround set.
                            if (target.getY() >= surface - 0.1 && target.getY() <= surface + 0.25) {
                                target.setPos(target.getX(), surface + 0.02, target.getZ());
                                target.setDeltaMovement(target.getDeltaMovement().multiply(1, 0, 1));
                                target.setOnGround(true); target.syncVelocity = true;
                            }
                        }
                    }
                    case MARK -> {
                        // Every 10 ticks, the source sees a marker at the target's centre while
                        // permitted there.
                        if (age % 10 == 0 && target.level() == e.source.level() && CompanionWorld.permitted(e.source, target.blockPosition(), "probe"))
                            CompanionService.marker(e.source, target.getBoundingBox().getCenter(), -15268, 12, "marked");
                    }
                    case FEAR, DISTRACT -> {
                        if (target instanceof Mob mob && age % 5 == 0) {
                            mob.setTarget(null);
                            // FEAR heads for a point 4 blocks further from the anchor; DISTRACT
                            // heads for the anchor. Targeting is cleared every 5 ticks.
                            Vec3 direction = e.kind == Kind.DISTRACT ? e.anchor : target.position().add(target.position().subtract(e.anchor).normalize().scale(4));
                            mob.getNavigation().moveTo(direction.x, direction.y, direction.z, 1.1);
                        }
                    }
                    default -> {
                    }
                }
                // Sent exactly 40 ticks before the end, so once per effect since tick runs once
                // per server tick.
                if ((e.kind == Kind.SUSPEND || e.kind == Kind.DRAGON || e.kind == Kind.LAVA_WALK || e.kind == Kind.WATER_WALK)
                        && e.end - server.getTickCount() == 40 && target instanceof ServerPlayer overlayTarget)
                    overlayTarget.sendOverlayMessage(CompanionService.label("ending"));
            }
            // Effects consumed during this tick are dropped before speed modifiers are recomputed.
            entry.getValue().values().removeIf(stale -> !stale.live());
            updateAttributes(target);
            // Targets with no effects left leave the map.
            if (entry.getValue().isEmpty()) EFFECTS.remove(target);
        }
    }

    private static void particles(Effect e, ParticleOptions particle) {
        ((ServerLevel) e.target.level()).sendParticles(particle, e.target.getX(), e.target.getY() + 0.8,
                e.target.getZ(), 2, 0.2, 0.2, 0.2, 0.0);
    }

    /**
     * Uses one modifier id per entity; an unchanged amount is left alone, and a value of 0 leaves
     * no modifier.
     */
    private static void attribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        Identifier id = SanctuaryMod.id("companion/active");
        AttributeModifier old = instance.getModifier(id);
        if (old != null && old.amount() == value) return;
        instance.removeModifier(id);
        if (value != 0) instance.addTransientModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Returns the extra multiplier that lifts a Speed potion's bonus to the familiar bonus without
     * stacking: Speed II gives 0.4, so a familiar 0.5 yields 0.1/1.4, about 0.071, and 0.3 yields
     * 0.
     */
    public static double speedRemainder(LivingEntity target, double familiar) {
        MobEffectInstance potion = target.getEffect(MobEffects.SPEED);
        double nativeBonus = potion == null ? 0 : 0.20 * (potion.getAmplifier() + 1);
        return (Math.max(familiar, nativeBonus) - nativeBonus) / (1 + nativeBonus);
    }

    private static void updateAttributes(LivingEntity target) {
        AttributeInstance swimming = target.getAttribute(Attributes.MOVEMENT_SPEED);
        Identifier swimId = SanctuaryMod.id("companion/swim");
        Effect speedEffect = get(target, Kind.SPEED);
        boolean swim = speedEffect != null && speedEffect.type == CompanionType.DOLPHIN;
        if (swimming != null) {
            // Dolphin speed uses its own modifier and applies only while swimming.
            double bonus = swim && target.isSwimming() ? speedRemainder(target, speedEffect.value) : 0;
            AttributeModifier old = swimming.getModifier(swimId);
            if ((old == null && bonus > 0) || (old != null && old.amount() != bonus)) {
                swimming.removeModifier(swimId);
                if (bonus > 0) swimming.addTransientModifier(new AttributeModifier(swimId, bonus,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        // Other companion speed goes to the shared modifier and is suppressed while a positive
        // passive modifier exists.
        double active = swim ? 0 : value(target, Kind.SPEED);
        AttributeModifier passive = swimming == null ? null : swimming.getModifier(SanctuaryMod.id("companion/passive"));
        if (passive != null && passive.amount() > 0) active = 0;
        double speed = speedRemainder(target, active);
        double slow = value(target, Kind.SLOW);
        MobEffectInstance nativeSlow = target.getEffect(MobEffects.SLOWNESS);
        // Slowness counts 15% per level, capped at 1.
        double existing = nativeSlow == null ? 0 : Math.min(1, 0.15 * (nativeSlow.getAmplifier() + 1));
        if (slow > existing && existing < 1) speed = ((1 + speed) * (1 - slow) / (1 - existing)) - 1;
        if (has(target, Kind.SHELL) || has(target, Kind.PROJECTILE_GUARD)) speed -= 0.30F;
        // -1 with ADD_MULTIPLIED_TOTAL multiplies speed by zero.
        if (has(target, Kind.ROOT) || has(target, Kind.ROOTED)) speed = -1;
        attribute(target, Attributes.MOVEMENT_SPEED, Math.max(-1, speed));
    }

    public static float incoming(LivingEntity target, DamageSource source, float amount) {
        return incoming(target, source, amount, 0);
    }

    public static float incoming(LivingEntity target, DamageSource source, float amount, float passiveReduction) {
        // Zero or negative amounts pass through unchanged.
        if (amount <= 0) return amount;
        boolean projectile = source.is(DamageTypeTags.IS_PROJECTILE);
        // Melee means a living attacker and a non-projectile source.
        boolean melee = source.getEntity() instanceof LivingEntity && !projectile;
        float reduction = Math.max(passiveReduction, value(target, Kind.DEFENCE));
        if (melee) reduction = Math.max(reduction, value(target, Kind.MELEE_DEFENCE));
        if (has(target, Kind.ROOT)) reduction = Math.max(reduction, 0.25F);
        // Plain reductions, including ROOT's 25%, are capped at 25%.
        reduction = Math.min(0.25F, reduction);
        float guardReduction = target instanceof ServerPlayer player ? CompanionZones.guard(player, source) : 0;
        for (Kind kind : List.of(Kind.SHELL, Kind.PROJECTILE_GUARD, Kind.PARRY, Kind.ROLL_GUARD)) {
            Effect guard = get(target, kind);
            // PROJECTILE_GUARD counts only against projectiles.
            if (guard != null && (kind != Kind.PROJECTILE_GUARD || projectile)) {
                if (kind == Kind.PARRY) {
                    // Parry needs an attacker in front (look dot direction at least 0.25); success
                    // grants RETURN_STRIKE 2 for 60 ticks and uses up the parry.
                    if (source.getEntity() == null || target.getLookAngle().dot(source.getEntity().position().subtract(target.position()).normalize()) < 0.25) continue;
                    add(guard.source, target, Kind.RETURN_STRIKE, 60, 2); guard.used = true;
                }
                // Guards reduce by up to 40%, or 25% when a player's guard allowance is refused.
                float maximum = target instanceof ServerPlayer guarded && !CompanionZones.guardAllowance(guarded) ? 0.25F : 0.40F;
                guardReduction = Math.max(guardReduction, Math.min(maximum, guard.value));
            }
        }
        float familiar = Math.max(reduction, guardReduction);
        MobEffectInstance resistance = target.getEffect(MobEffects.RESISTANCE);
        float nativeReduction = resistance == null || source.is(DamageTypeTags.BYPASSES_EFFECTS) || source.is(DamageTypeTags.BYPASSES_RESISTANCE) ? 0
                : Math.min(1, 0.20F * (resistance.getAmplifier() + 1));
        // Like slowing, the damage is scaled against Resistance: familiar 0.4 with Resistance I
        // (0.2) gives 0.6/0.8 = 0.75, and with Resistance's 0.8 also applied that totals 0.6.
        if (nativeReduction < 1 && familiar > nativeReduction) amount *= (1 - familiar) / (1 - nativeReduction);
        // A FEEBLE attacker deals proportionally less melee damage.
        if (source.getEntity() instanceof LivingEntity attacker && melee) amount *= 1 - value(attacker, Kind.FEEBLE);
        return amount;
    }

    public static float heal(LivingEntity target, float amount) {
        // WOUND removes that fraction of healing.
        return amount * (1 - value(target, Kind.WOUND));
    }

    public static int fall(LivingEntity target, int damage) {
        Effect cushion = get(target, Kind.CUSHION);
        if (cushion == null) cushion = get(target, Kind.REBOUND);
        int zoned = target instanceof ServerPlayer player ? CompanionZones.cushion(player, damage) : damage;
        // A zone cushion that lowered damage wins and leaves the effect unspent; otherwise the
        // effect is consumed.
        if (cushion == null || zoned < damage) return zoned;
        cushion.used = true;
        // Removes half the damage, rounded up, at most 2: 3 becomes 1, 10 becomes 8, 1 becomes 0.
        int next = Math.max(0, damage - Math.min(2, (int) Math.ceil(damage * 0.5)));
        // REBOUND also adds an upward push of 0.6.
        if (cushion.kind == Kind.REBOUND) { target.setDeltaMovement(target.getDeltaMovement().add(0, 0.6, 0)); target.syncVelocity = true; }
        return next;
    }

    public static boolean stopsAttack(LivingEntity target) {
        // True while a shell, projectile guard or root is live on the target.
        return has(target, Kind.SHELL) || has(target, Kind.PROJECTILE_GUARD) || has(target, Kind.ROOT);
    }
}
