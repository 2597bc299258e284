/*
 * Runs timed familiar effects, called jobs, across server ticks. The public starters queue a Job
 * in a per-server list. tick(server) advances each job once per call and removes any job whose
 * step returns false. cancel and clear remove jobs early. Errand jobs (fetching, delivering,
 * healing, escorting, gliding, pressing a switch) move the pet through work. Area jobs act around
 * a point: slowing, damaging, calming, applying potions, anchoring or teleporting. Whenever
 * cancel, clear or tick(server) removes a job, returnCargo hands back any carried items and stands
 * a play-dead pet up.
 */
package fr.ixrerix.sanctuary.familiar;

import fr.ixrerix.sanctuary.companion.CompanionBudget;
import fr.ixrerix.sanctuary.companion.CompanionInventory;
import fr.ixrerix.sanctuary.companion.CompanionWork;
import fr.ixrerix.sanctuary.companion.CompanionWorld;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class FamiliarFields {
    /**
     * Keyed weakly by server, so the list of a stopped server can be collected. Each list mixes
     * the jobs of every player on that server, and job() caps each owner at 16.
     */
    private static final Map<MinecraftServer, List<Job>> JOBS = new WeakHashMap<>();

    /**
     * One running effect. point is where it acts, and it may move through wind or by following a
     * target or item. age counts handled steps, and the job ends once age passes duration. served
     * records UUIDs already affected, so web, potion clouds and portals touch each entity once.
     */
    private static final class Job {
        final FamiliarTechniques.Cast cast;
        final String kind;
        final double radius;
        final int duration, hurtAt;
        Vec3 point;
        int age;
        LivingEntity target;
        ItemEntity pickup;
        /**
         * Items carried by a cargo job; returnCargo gives back whatever is still here when the job
         * ends.
         */
        ItemStack cargo = ItemStack.EMPTY;
        final Set<java.util.UUID> served = new HashSet<>();

        Job(FamiliarTechniques.Cast cast, String kind, Vec3 point, double radius, int duration) {
            this.cast = cast;
            this.kind = kind;
            this.point = point;
            this.radius = radius;
            this.duration = duration;
            // Snapshot of the owner's last-hurt marker. A heal job compares it on each step and
            // gives up once the owner has been hurt again.
            this.hurtAt = FamiliarBattle.state(cast.owner).lastHurt;
        }
    }

    private FamiliarFields() {
    }

    /**
     * True while the owner has an errand-style job. Area kinds such as web, cloud, decoy or portal
     * don't count, so they can run alongside one.
     */
    public static boolean busy(ServerPlayer player) {
        return JOBS.getOrDefault(player.level().getServer(), List.of()).stream()
                .anyMatch(job -> job.cast.owner == player && Set.of("cargo", "pickup", "redstone", "heal",
                        "escort", "glide", "play_dead").contains(job.kind));
    }

    /**
     * Scans every cloud on the server, whatever its owner, and pushes each one within 8 blocks of
     * the pet (64 is the squared distance) by twice the movement. For example, movement (0.5, 0,
     * 0) shifts a cloud 1 block along x. A cloud only moves if the owner may move things at the
     * new block.
     */
    public static void wind(FamiliarTechniques.Cast cast, Vec3 movement) {
        for (Job job : JOBS.getOrDefault(cast.owner.level().getServer(), List.of()))
            if (job.kind.equals("cloud") && job.point.distanceToSqr(cast.pet.position()) <= 64) {
                Vec3 point = job.point.add(movement.scale(2));
                if (CompanionWorld.permitted(cast.owner, BlockPos.containing(point), "move"))
                    job.point = point;
            }
    }

    /**
     * Registers a job under its owner's server and creates the list on first use. An owner who
     * already has 16 jobs gets an IllegalStateException instead. Durations above 1200 ticks are
     * cut to 1200.
     */
    private static Job job(FamiliarTechniques.Cast cast, String kind, Vec3 point, double radius, int duration) {
        List<Job> jobs = JOBS.computeIfAbsent(cast.owner.level().getServer(), server -> new ArrayList<>());
        long mine = jobs.stream().filter(job -> job.cast.owner == cast.owner).count();
        if (mine >= 16)
            throw new IllegalStateException("Too many familiar jobs");
        Job job = new Job(cast, kind, point, radius, Math.min(1200, duration));
        jobs.add(job);
        return job;
    }

    public static void add(FamiliarTechniques.Cast cast, String kind, Vec3 point, double radius, int duration) {
        job(cast, kind, point, radius, duration);
    }

    public static void cargo(FamiliarTechniques.Cast cast, LivingEntity target, Vec3 point, ItemStack stack) {
        // The stack is copied, so later changes to the caller's stack don't alter what is
        // delivered. The point given here is replaced by the target's position in work.
        Job job = job(cast, "cargo", point, 1, 200);
        job.target = target;
        job.cargo = stack.copy();
    }

    public static void pickup(FamiliarTechniques.Cast cast, ItemEntity item) {
        Job job = job(cast, "pickup", item.position(), 1, 200);
        job.pickup = item;
    }

    public static void heal(FamiliarTechniques.Cast cast, FamiliarEntity target) {
        Job job = job(cast, "heal", target.position(), 2, 100);
        job.target = target;
    }

    public static void escort(FamiliarTechniques.Cast cast, LivingEntity target, Vec3 destination) {
        // A GLIDE technique makes a glide job that slows the target's fall; any other technique
        // walks the target toward the destination.
        Job job = job(cast, cast.technique.action() == FamiliarProfile.Action.GLIDE ? "glide" : "escort",
                destination, 2, 100);
        job.target = target;
    }

    public static void redstone(FamiliarTechniques.Cast cast, BlockPos position) {
        job(cast, "redstone", Vec3.atCenterOf(position), 1, 160);
    }

    public static void cancel(ServerPlayer player) {
        List<Job> jobs = JOBS.get(player.level().getServer());
        if (jobs == null)
            return;
        // Iterates a copy so removals don't disturb the loop; each of the player's jobs returns
        // its cargo before it is removed.
        for (Job job : List.copyOf(jobs))
            if (job.cast.owner == player) {
                returnCargo(job);
                jobs.remove(job);
            }
    }

    public static void clear(MinecraftServer server) {
        List<Job> jobs = JOBS.remove(server);
        if (jobs != null)
            for (Job job : jobs)
                returnCargo(job);
    }

    public static void tick(MinecraftServer server) {
        List<Job> jobs = JOBS.get(server);
        if (jobs == null)
            return;
        // The copy lets a step add or remove jobs, and a finished pickup does both. The contains
        // check skips a job already removed earlier in this pass. Jobs added during the pass first
        // run on the next tick.
        for (Job job : List.copyOf(jobs))
            if (jobs.contains(job) && !tick(job)) {
                returnCargo(job);
                jobs.remove(job);
            }
    }

    private static boolean tick(Job job) {
        FamiliarTechniques.Cast cast = job.cast;
        ServerPlayer player = cast.owner;
        FamiliarEntity pet = cast.pet;
        // Any job ends when it outlives its duration, the owner dies, the pet is gone or in
        // another level, FamiliarBattle.active turns false, or a duel forbids the cast. age is
        // raised first, so a job with duration 100 runs steps for ages 1 to 100.
        if (++job.age > job.duration || !player.isAlive() || pet.isRemoved()
                || pet.level() != player.level() || !FamiliarBattle.active(player)
                || !FamiliarDuels.castAllowed(job.cast))
            return false;
        // A job also ends as soon as the owner loses target permission at its point, which matters
        // for points that move.
        if (!CompanionWorld.permitted(player, BlockPos.containing(job.point), "target"))
            return false;
        // Every 5 steps, three particles chosen by kind are puffed 0.4 above the point, spread
        // horizontally over 30% of the radius.
        if (job.age % 5 == 0)
            player.level().sendParticles(job.kind.equals("web") ? ParticleTypes.WHITE_SMOKE
                            : job.kind.equals("cloud") || job.kind.equals("play_dead") ? ParticleTypes.SMOKE
                            : job.kind.equals("breath") ? PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1)
                            : job.kind.equals("heal") ? ParticleTypes.HEART
                            : job.kind.equals("portal") ? ParticleTypes.PORTAL : ParticleTypes.ENCHANT,
                    job.point.x, job.point.y + 0.4, job.point.z, 3, job.radius * .3, .15, job.radius * .3, 0);
        return switch (job.kind) {
            case "cargo", "pickup", "redstone", "heal", "escort", "glide" -> work(job);
            case "play_dead" -> {
                pet.getNavigation().stop();
                // The pet stands up on the last two steps, so it is upright when the job expires;
                // returnCargo covers jobs that end earlier.
                if (job.age + 1 >= job.duration)
                    pet.setPose(Pose.STANDING);
                yield true;
            }
            case "decoy" -> {
                if (job.age % 10 == 0)
                    pet.getNavigation().moveTo(job.point.x, job.point.y, job.point.z, 1.4);
                yield true;
            }
            case "web", "zone", "breath", "fang" -> {
                // A fang job waits and strikes only on its last three steps, skipping enemies
                // already in cast.hit. For example, a duration of 20 bites at ages 18, 19 and 20.
                if (job.kind.equals("fang") && job.age < job.duration - 2)
                    yield true;
                // The other area kinds pulse every 10 steps.
                if (job.age % 10 != 0 && !job.kind.equals("fang"))
                    yield true;
                for (LivingEntity enemy : FamiliarTechniques.enemies(cast, job.point, job.radius))
                    if (job.kind.equals("web")) {
                        // served makes the slow land once per enemy per job, for 30 ticks at
                        // amplifier 2.
                        if (job.served.add(enemy.getUUID()) && FamiliarTechniques.control(enemy))
                            enemy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2), pet);
                    } else if (job.kind.equals("fang")) {
                        if (!cast.hit.contains(enemy.getUUID()))
                            FamiliarTechniques.hit(cast, enemy, cast.technique.power());
                    } else if (job.age % 20 == 0)
                        FamiliarTechniques.hit(cast, enemy, Math.min(2f, cast.technique.power()));
                yield true;
            }
            case "cloud" -> {
                if (job.age % 10 != 0)
                    yield true;
                // A potion cloud applies the supply's effects once to each living entity inside
                // the radius, at most 12 per pulse. Other clouds make nearby non-boss mobs drop
                // their target and stop moving.
                if (cast.technique.effect().equals("potion")) {
                    // The box is the bounding cube of the sphere; the filter trims it to the true
                    // radius.
                    List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class,
                            new net.minecraft.world.phys.AABB(job.point, job.point).inflate(job.radius),
                            target -> target.isAlive()
                                    && target.position().distanceToSqr(job.point) <= job.radius * job.radius)
                            .stream().limit(12).toList();
                    for (LivingEntity target : targets)
                        if (job.served.add(target.getUUID()))
                            potion(cast, target);
                } else
                    for (LivingEntity enemy : FamiliarTechniques.enemies(cast, job.point, job.radius))
                        if (enemy instanceof Mob mob && !CompanionWorld.boss(enemy)) {
                            mob.setTarget(null);
                            mob.getNavigation().stop();
                        }
                yield true;
            }
            case "anchor" -> {
                // Allies in the cube around the point, up to 8, get Slowness 0 for 12 ticks every
                // 10 steps, so the slow overlaps and stays on.
                List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class,
                        new net.minecraft.world.phys.AABB(job.point, job.point).inflate(job.radius),
                        target -> FamiliarTechniques.ally(player, target)).stream().limit(8).toList();
                for (LivingEntity target : targets)
                    if (job.age % 10 == 0)
                        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 12, 0), pet);
                yield true;
            }
            case "portal" -> {
                // On each step, sneaking movement allies within the radius are sent to the cast
                // point, at most 4 per job and each only once. The landing must be judged safe and
                // the teleport path allowed. Fall distance is reset after the jump.
                for (ServerPlayer target : player.level().getServer().getPlayerList().getPlayers())
                    if (target.level() == player.level() && target.position()
                            .distanceToSqr(job.point) <= job.radius * job.radius && target.isShiftKeyDown()
                            && FamiliarActions.movementAlly(player, target) && job.served.size() < 4
                            && !job.served.contains(target.getUUID())
                            && FamiliarTechniques.safe(player, target,
                                                       cast.point.add(0, 0.05, 0), true)
                            && CompanionWorld.teleportPath(player, cast.point)) {
                        job.served.add(target.getUUID());
                        target.teleportTo(cast.point.x, cast.point.y + 0.05, cast.point.z);
                        target.fallDistance = 0;
                    }
                yield true;
            }
            default -> throw new IllegalStateException("Unknown familiar field " + job.kind);
        };
    }

    /**
     * Handles the errand kinds; it returns true to keep the job and false to end it. The pet
     * re-paths toward the point every 10 steps. pickup, cargo, heal and redstone only act once the
     * pet is within 2 blocks.
     */
    private static boolean work(Job job) {
        FamiliarTechniques.Cast cast = job.cast;
        ServerPlayer player = cast.owner;
        FamiliarEntity pet = cast.pet;
        if (job.target != null && (!job.target.isAlive() || job.target.level() != player.level()))
            return false;
        if (job.kind.equals("pickup")) {
            // The pickup ends if the item is gone or CompanionWork.free rejects it; otherwise the
            // point follows the drifting item.
            if (job.pickup == null || !job.pickup.isAlive() || !CompanionWork.free(player, job.pickup))
                return false;
            job.point = job.pickup.position();
        } else if (job.target != null && !Set.of("escort", "glide").contains(job.kind))
            job.point = job.target.position();
        if (job.age % 10 == 0)
            pet.getNavigation().moveTo(job.point.x, job.point.y, job.point.z, 1.4);
        if (job.kind.equals("glide")) {
            LivingEntity target = job.target;
            // Gliding lasts until the target touches the ground or stops being a movement ally.
            if (target == null || target.onGround() || !FamiliarActions.movementAlly(player, target))
                return false;
            pet.getNavigation().moveTo(target, 1.5);
            // Within 3 blocks, the fall speed is capped at 0.12 blocks per tick downward and fall
            // distance is cleared.
            if (pet.distanceToSqr(target) <= 9) {
                target.fallDistance = 0;
                Vec3 motion = target.getDeltaMovement();
                if (motion.y < -.12)
                    target.setDeltaMovement(motion.x, -.12, motion.z);
                target.syncVelocity = true;
            }
            return true;
        }
        if (job.kind.equals("escort")) {
            LivingEntity target = job.target;
            if (target == null || !FamiliarActions.movementAlly(player, target))
                return false;
            // On the first step only, an escorted player must pass the movement budget. It is
            // charged with the straight-line distance capped at 4 and the climb clamped to 0..2.
            // For example, a point 6 blocks away and 3 up is charged as 4 and 2.
            if (job.age == 1 && target instanceof ServerPlayer escorted
                    && !CompanionBudget.movement(escorted, Math.min(4, target.position().distanceTo(job.point)),
                    Math.min(2, Math.max(0, job.point.y - target.getY())), false))
                return false;
            // Arrival means being within about 0.55 blocks (0.3 squared).
            if (target.position().distanceToSqr(job.point) < .3)
                return false;
            // While the pet lags more than 4 blocks behind, the push pauses but the job stays
            // alive.
            if (pet.distanceToSqr(target) > 16)
                return true;
            Vec3 offset = job.point.subtract(target.position());
            // Closer targets have already ended above, so the offset is at least about 0.55 long.
            // Each step therefore pushes exactly 0.22 blocks toward the point.
            Vec3 motion = offset.normalize().scale(Math.min(.22, offset.length()));
            if (!FamiliarTechniques.safe(player, target, target.position().add(motion), false))
                return false;
            target.setDeltaMovement(motion);
            target.syncVelocity = true;
            return true;
        }
        // The remaining kinds wait until the pet is within 2 blocks of the point.
        if (pet.position().distanceToSqr(job.point) > 4)
            return true;
        if (job.kind.equals("pickup")) {
            ItemStack stack = job.pickup.getItem();
            // At most 8 items are taken per pickup. For example, from a stack of 20 the pet
            // carries 8, and setItem writes the remaining 12 back to the ground entity.
            int count = Math.min(8, stack.getCount());
            ItemStack taken = stack.split(count);
            if (stack.isEmpty())
                job.pickup.discard();
            else
                job.pickup.setItem(stack);
            // The pickup ends here, so its slot is freed before the cargo job takes one.
            JOBS.get(player.level().getServer()).remove(job);
            // The carried items go to the owner, following the owner's position. Returning false
            // lets tick(server) drop the pickup, whose own cargo is empty.
            cargo(cast, player, player.position(), taken);
            return false;
        }
        if (job.kind.equals("cargo")) {
            // A player gets the cargo only if give accepts it, and the plan is committed only
            // after that. A refusal falls through to dropping the cargo at the point.
            if (job.target instanceof ServerPlayer target) {
                CompanionInventory.Plan plan = new CompanionInventory.Plan(target);
                if (plan.give(job.cargo)) {
                    plan.commit();
                    job.cargo = ItemStack.EMPTY;
                    return false;
                }
            }
            // Food for a familiar goes through FamiliarBattle.care for its owner. When care
            // accepts it, the job keeps going only while cargo remains.
            if (job.target instanceof FamiliarEntity familiar && job.cargo.has(DataComponents.FOOD)
                    && familiar.owner() != null && FamiliarBattle.care(familiar.owner(), job.cargo))
                return !job.cargo.isEmpty();
            drop(player, job.point, job.cargo);
            job.cargo = ItemStack.EMPTY;
            return false;
        }
        if (job.kind.equals("heal")) {
            if (FamiliarBattle.state(player).lastHurt != job.hurtAt)
                return false;
            // The heal lands once at least 60 steps have passed and the pet has reached the
            // target; then the job ends.
            if (job.age >= 60 && job.target instanceof FamiliarEntity familiar) {
                FamiliarTechniques.heal(cast, familiar, cast.technique.power());
                return false;
            }
            return true;
        }
        // A redstone job presses the block only if it is a button or lever the owner may use,
        // acting once as the owner clicking it from above. The job ends either way.
        BlockPos position = BlockPos.containing(job.point);
        BlockState state = player.level().getBlockState(position);
        if ((!(state.getBlock() instanceof ButtonBlock)
                && !(state.getBlock() instanceof LeverBlock))
                || !CompanionWorld.permitted(player, position, "use"))
            return false;
        state.useWithoutItem(player.level(), player,
                new BlockHitResult(job.point, Direction.UP, position, false));
        return false;
    }

    /**
     * Applies the supply item's potion effects to one target and does nothing if the supply has no
     * potion contents. Beneficial effects reach only allies of the owner; all others reach only
     * targets the pet may hit. Instant effects act once, and lasting ones are cut to 200 ticks, so
     * an 8-minute effect lasts 10 seconds.
     */
    public static void potion(FamiliarTechniques.Cast cast, LivingEntity target) {
        PotionContents contents = cast.supply.get(DataComponents.POTION_CONTENTS);
        if (contents == null)
            return;
        for (MobEffectInstance effect : contents.getAllEffects()) {
            boolean beneficial = effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL;
            if (beneficial ? !FamiliarTechniques.ally(cast.owner, target)
                    : !FamiliarBattle.mayHit(cast.pet, target))
                continue;
            if (effect.getEffect().value().isInstantaneous())
                effect.getEffect().value().applyInstantaneousEffect(cast.owner.level(), cast.pet, cast.owner,
                        target, effect.getAmplifier(), 1);
            else
                target.addEffect(new MobEffectInstance(effect.getEffect(),
                                Math.min(effect.getDuration(), 200), effect.getAmplifier()), cast.pet);
        }
    }

    /**
     * Carried items go into the owner's inventory if the owner is alive and they fit; otherwise
     * they drop at the owner's feet. The cargo is then emptied, so a second call hands out
     * nothing.
     */
    private static void returnCargo(Job job) {
        if (!job.cargo.isEmpty()) {
            ServerPlayer player = job.cast.owner;
            CompanionInventory.Plan plan = new CompanionInventory.Plan(player);
            if (player.isAlive() && plan.give(job.cargo))
                plan.commit();
            else
                drop(player, player.position(), job.cargo);
            job.cargo = ItemStack.EMPTY;
        }
        // A play-dead pet is stood up even when its job ends early.
        if (job.kind.equals("play_dead") && !job.cast.pet.isRemoved())
            job.cast.pet.setPose(Pose.STANDING);
    }

    private static void drop(ServerPlayer player, Vec3 point, ItemStack stack) {
        if (stack.isEmpty())
            return;
        // Spawns a copy 0.2 above the point, so the stored stack object isn't placed into the
        // world.
        ItemEntity item = new ItemEntity(player.level(), point.x, point.y + .2, point.z, stack.copy());
        player.level().addFreshEntity(item);
    }
}
