/*
 * Gives mobs behaviour driven by the item on their head. An empty-handed player interaction either
 * pets a mob wearing a writable book or calls activate for flint and steel or firework heads;
 * activate also serves hurt mobs, and can ignite worn TNT, pulse head blocks, tick a worn spawner,
 * light fire ahead of the mob or launch a rocket. Three weak maps keyed by mob hold game-time
 * stamps: activation and petting cooldowns, and the tick when a rocket flight ends, which tick
 * uses to keep lifting the mob and propelling exposes to RocketGoal. addLureGoal installs goals
 * that freeze a flying mob and draw animals toward worn food, and lightningTarget with lightning
 * redirect thunderstorm strikes onto worn lightning rods.
 */
package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.mixin.HeadSpawnerAccess;
import fr.ixrerix.sanctuary.mixin.MobHeadGoalAccess;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;

public final class MobHeadActions {
    /**
     * Game time of each mob's last accepted activation; weak keys let collected mobs drop out
     * without a call to clear.
     */
    private static final Map<Mob, Long> ACTIVATED = new WeakHashMap<>();
    private static final Map<Mob, Long> PETTED = new WeakHashMap<>();
    /**
     * Game tick at which each mob's rocket flight ends.
     */
    private static final Map<Mob, Long> FLIGHTS = new WeakHashMap<>();

    private MobHeadActions() {
    }

    public static boolean itemInteractive(ItemStack stack) {
        return stack.is(Items.WRITABLE_BOOK)
                || stack.is(Items.FLINT_AND_STEEL)
                || stack.is(Items.FIREWORK_ROCKET);
    }

    public static boolean use(ServerPlayer actor, Mob mob) {
        // A held item in the main hand keeps its own use, so only an empty hand reaches the head.
        if (!MobHeadService.eligible(actor, mob) || !actor.getMainHandItem().isEmpty()) {
            return false;
        }
        // Checked before itemInteractive, which also matches the book, so using a book-wearing mob
        // pets it and never activates it.
        if (HeadEquipment.get(mob).is(Items.WRITABLE_BOOK)) {
            pet(mob, actor);
            return true;
        }
        if (itemInteractive(HeadEquipment.get(mob))) {
            // Credited as a player attack by the actor; hurt is false, so no journal entry is
            // written.
            activate(mob, actor.damageSources().playerAttack(actor), false);
            return true;
        }
        return false;
    }

    public static void pet(Mob mob, ServerPlayer actor) {
        long now = mob.level().getGameTime();
        // 20-tick cooldown, and the -1000 default lets the first pet through. Petted at tick 100,
        // a pet at 115 gives 15 < 20 and is ignored, while one at 120 is accepted.
        if (now - PETTED.getOrDefault(mob, -1000L) < 20) {
            return;
        }
        PETTED.put(mob, now);
        MobJournal.write(mob, actor, false);
        ((ServerLevel) mob.level()).sendParticles(
                ParticleTypes.HEART,
                mob.getX(),
                mob.getEyeY() + 0.2,
                mob.getZ(),
                2,
                0.15,
                0.1,
                0.15,
                0.0);
    }

    public static void activate(Mob mob, DamageSource source, boolean hurt) {
        if (!(mob.level() instanceof ServerLevel level)
                || !mob.isAlive()
                || HeadEquipment.get(mob).isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        // A 10-tick cooldown shared by every activation path, so a burst of hits triggers at most
        // once per half second.
        if (now - ACTIVATED.getOrDefault(mob, -1000L) < 10) {
            return;
        }
        ACTIVATED.put(mob, now);
        var stack = HeadEquipment.get(mob);
        if (hurt) {
            // The journal names the attacking player, else a familiar's owner, else no one.
            MobJournal.write(mob, source.getEntity() instanceof ServerPlayer player
                    ? player : mob instanceof FamiliarEntity pet ? pet.owner() : null, true);
        }
        // ignite returns null unless the head is TNT, so it is safe to call for any worn item.
        HeadTntService.ignite(mob, source);
        HeadBlockService.pulse(mob);
        if (HeadBlockService.session(mob) instanceof HeadBlockService.Session session
                && session.entity instanceof SpawnerBlockEntity spawner) {
            // Setting the spawner delay to zero and ticking it once makes it attempt a spawn at
            // once, run inside HeadBlockService.scoped for this session.
            HeadBlockService.scoped(session, () -> {
                ((HeadSpawnerAccess) spawner.getSpawner()).sanctuary$delay(0);
                spawner.getSpawner().serverTick(level, session.pos());
                return null;
            });
        }
        if (stack.is(Items.FLINT_AND_STEEL) && level.getGameRules().get(GameRules.MOB_GRIEFING)) {
            // Fire goes in the block next to the mob in the horizontal direction its head faces.
            Direction facing = Direction.fromYRot(mob.getYHeadRot());
            var at = mob.blockPosition().relative(facing);
            var fire = BaseFireBlock.getState(level, at);
            // Fire is placed only in a loaded, empty air block where it can stay.
            if (level.hasChunkAt(at) && level.getBlockState(at).isAir() && fire.canSurvive(level, at)) {
                level.setBlockAndUpdate(at, fire);
                level.playSound(null, at, SoundEvents.FLINTANDSTEEL_USE, SoundSource.NEUTRAL, 1.0f, 1.0f);
                // Costs one durability point; when the tool breaks the stack becomes empty and the
                // head slot is cleared.
                stack.hurtAndBreak(1, level, null, item -> {
                });
                if (stack.isEmpty()) {
                    HeadEquipment.set(mob, ItemStack.EMPTY);
                }
            }
        } else if (stack.is(Items.FIREWORK_ROCKET)) {
            // A single-item copy is launched, and the head slot is emptied only after the rocket
            // spawns.
            var rocket = new FireworkRocketEntity(level, stack.copyWithCount(1), mob);
            if (level.addFreshEntity(rocket)) {
                int duration = stack.getOrDefault(
                        DataComponents.FIREWORKS,
                        new Fireworks(1, List.of())).flightDuration();
                // Flight lasts 20 ticks plus 10 per flight duration clamped to 0–3, and a missing
                // fireworks component counts as duration 1. Duration 2 launched at tick 500 ends
                // at tick 540.
                FLIGHTS.put(mob, now + 20 + Math.clamp(duration, 0, 3) * 10L);
                HeadEquipment.set(mob, ItemStack.EMPTY);
                boost(mob);
            }
        }
        // Runs after every activation that passed the cooldown, whether or not the head changed.
        MobHeadService.publish(mob);
    }

    private static void boost(Mob mob) {
        // Each call adds 0.16 upward speed, trims horizontal speed by 2% and caps vertical speed
        // at 0.7, so 0.6 becomes 0.76 and is capped to 0.7. Resetting fall distance spares the mob
        // damage from the climb, and syncVelocity sends the change to clients.
        mob.setDeltaMovement(mob.getDeltaMovement().add(0.0, 0.16, 0.0).multiply(0.98, 1.0, 0.98));
        if (mob.getDeltaMovement().y > 0.7) {
            mob.setDeltaMovement(mob.getDeltaMovement().x, 0.7, mob.getDeltaMovement().z);
        }
        mob.resetFallDistance();
        mob.syncVelocity = true;
    }

    public static void tick(MinecraftServer server) {
        // Iterates a copy because entries are removed inside the loop.
        for (var mob : List.copyOf(FLIGHTS.keySet())) {
            if (mob.level().getServer() != server) {
                continue;
            }
            // Ends on the exact end tick, matching the strict comparison in propelling.
            if (!mob.isAlive() || mob.isRemoved() || mob.level().getGameTime() >= FLIGHTS.get(mob)) {
                FLIGHTS.remove(mob);
                continue;
            }
            boost(mob);
        }
    }

    public static void clear(MinecraftServer server) {
        // Removes only entries belonging to the given server and leaves other servers' mobs in
        // place.
        ACTIVATED.keySet().removeIf(m -> m.level().getServer() == server);
        PETTED.keySet().removeIf(m -> m.level().getServer() == server);
        FLIGHTS.keySet().removeIf(m -> m.level().getServer() == server);
    }

    public static boolean propelling(Mob mob) {
        return FLIGHTS.containsKey(mob) && mob.level().getGameTime() < FLIGHTS.get(mob);
    }

    public static void addLureGoal(Mob mob) {
        var goals = ((MobHeadGoalAccess) mob).sanctuary$goals();
        // Existing goals are checked so repeated calls never stack duplicates; priority -3 ranks
        // ahead of ordinary goals, since lower numbers run first.
        if (goals.getAvailableGoals().stream().noneMatch(goal -> goal.getGoal() instanceof RocketGoal)) {
            goals.addGoal(-3, new RocketGoal(mob));
        }
        if (!(mob instanceof Animal animal)) {
            return;
        }
        if (goals.getAvailableGoals().stream().noneMatch(goal -> goal.getGoal() instanceof FoodHatGoal)) {
            goals.addGoal(3, new FoodHatGoal(animal));
        }
    }

    private static final class RocketGoal extends Goal {
        private final Mob mob;

        RocketGoal(Mob mob) {
            this.mob = mob;
            // Holding MOVE and JUMP keeps other movement goals from running while the mob is
            // propelled.
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            return propelling(mob);
        }

        @Override
        public void start() {
            // The goal has no tick, so after halting navigation and movement inputs it only holds
            // its flags until the flight ends.
            mob.getNavigation().stop();
            mob.setSpeed(0.0f);
            mob.setXxa(0.0f);
            mob.setYya(0.0f);
            mob.setZza(0.0f);
        }
    }

    private static final class FoodHatGoal extends Goal {
        private final Animal animal;
        private Mob target;
        private int nextSearch;

        FoodHatGoal(Animal animal) {
            this.animal = animal;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Searches at most once every 20 ticks.
            if (animal.tickCount < nextSearch) {
                return false;
            }
            nextSearch = animal.tickCount + 20;
            // Picks the nearest loaded head wearer in the same level that attracts this animal,
            // lies within 10 blocks (squared distance 100) and is in sight.
            target = MobHeadService.loaded().stream()
                    .filter(m -> m.level() == animal.level()
                            && attracts(animal, m)
                            && animal.distanceToSqr(m) < 100.0
                            && animal.hasLineOfSight(m))
                    .min(Comparator.comparingDouble(animal::distanceToSqr))
                    .orElse(null);
            return target != null;
        }

        @Override
        public boolean canContinueToUse() {
            // Keeps following out to 12 blocks (squared 144), wider than the start radius, so the
            // animal does not stop and restart at the edge.
            return target != null
                    && attracts(animal, target)
                    && animal.distanceToSqr(target) < 144.0
                    && animal.hasLineOfSight(target);
        }

        @Override
        public void tick() {
            animal.getLookControl().setLookAt(target, 30.0f, 30.0f);
            // Within about 1.7 blocks (squared distance 3) it stops moving but keeps looking at
            // the wearer.
            if (animal.distanceToSqr(target) < 3.0) {
                animal.getNavigation().stop();
                return;
            }
            animal.getNavigation().moveTo(target, 1.15);
        }

        @Override
        public void stop() {
            target = null;
            animal.getNavigation().stop();
            // The 20-tick wait also applies after the goal stops.
            nextSearch = animal.tickCount + 20;
        }
    }

    /**
     * An animal is not lured by itself or by dead or removed wearers, and not while it has a
     * target or rides something. A carrot on a stick lures only pigs; any other worn item lures
     * animals that accept it as food.
     */
    private static boolean attracts(Animal animal, Mob wearer) {
        if (wearer == animal
                || !wearer.isAlive()
                || wearer.isRemoved()
                || animal.getTarget() != null
                || animal.isPassenger()) {
            return false;
        }
        var food = HeadEquipment.get(wearer);
        return food.is(Items.CARROT_ON_A_STICK)
                ? animal.getType() == EntityTypes.PIG
                : !food.isEmpty() && animal.isFood(food);
    }

    /**
     * Outside thunder the native target stands. Otherwise, if the native target sits on a
     * lightning rod, only wearers nearer to the origin than that rod compete, else any within 128
     * blocks. Each candidate point is the block 0.25 above a rod wearer's eyes, must see the sky,
     * and the nearest wins; the block above it is returned.
     */
    public static BlockPos lightningTarget(ServerLevel level, BlockPos origin, BlockPos nativeTarget) {
        if (!level.isThundering()) {
            return nativeTarget;
        }
        double range = level.getBlockState(nativeTarget.below()).getBlock() instanceof LightningRodBlock
                ? origin.distSqr(nativeTarget.below()) : 128.0 * 128.0;
        return MobHeadService.loaded().stream()
                .filter(m -> m.level() == level && m.isAlive()
                        && HeadCosmeticData.state(HeadEquipment.get(m)) != null)
                .filter(m -> HeadCosmeticData.state(HeadEquipment.get(m)).getBlock()
                        instanceof LightningRodBlock)
                .map(m -> BlockPos.containing(m.getEyePosition().add(0.0, 0.25, 0.0)))
                .filter(point -> point.distSqr(origin) < range && level.canSeeSky(point))
                .min(Comparator.comparingDouble(point -> point.distSqr(origin)))
                .map(BlockPos::above)
                .orElse(nativeTarget);
    }

    /**
     * For each live wearer of a lightning rod whose head block session sits at the struck
     * position, the rod's strike handler runs inside that session's scope.
     */
    public static void lightning(ServerLevel level, BlockPos strike) {
        for (var mob : MobHeadService.loaded()) {
            if (mob.level() != level || !mob.isAlive()) {
                continue;
            }
            BlockState state = HeadCosmeticData.state(HeadEquipment.get(mob));
            if (!(state != null && state.getBlock() instanceof LightningRodBlock rod)) {
                continue;
            }
            var session = HeadBlockService.session(mob);
            if (session == null || !session.pos().equals(strike)) {
                continue;
            }
            HeadBlockService.scoped(session, () -> {
                rod.onLightningStrike(session.state, level, session.pos());
                return null;
            });
        }
    }
}
