/*
 * Static world checks that companion abilities run for a player before they touch blocks, entities
 * or positions. Most checks first call loaded, which confirms that every chunk around a segment of
 * at most 64 blocks is present. They then call permitted, which chains vanilla interaction rules
 * with the ALLOW event, before any raycast or collision test. The targets method feeds aimed and
 * allies, while safe, path and teleportPath feed teleportDestination. The only shared state is the
 * listener array behind ALLOW.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.cosmetics.CarryService;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.cycle.CycleStore;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeService;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** World predicates shared by companion capabilities. */
public final class CompanionWorld {
    /** Listeners can only narrow companion authority; every listener must allow the operation. */
    public
    interface Permission {
        /**
         * The operation strings passed by this class are "target", "inspect", "move" and "probe".
         */
        boolean allow(ServerPlayer owner, BlockPos position, String operation);
    }
    /**
     * The combined invoker returns false at the first listener that refuses, and later listeners
     * are not called. With no listeners registered it returns true, so only the vanilla checks in
     * permitted decide.
     */
    public static final Event<Permission> ALLOW =
            EventFactory.createArrayBacked(
                    Permission.class,
                    listeners -> (owner, position, operation) -> {
                        for (Permission listener : listeners) {
                            if (!listener.allow(owner, position, operation)) {
                                return false;
                            }
                        }
                        return true;
                    });
    private CompanionWorld() {
    }
    /**
     * NaN or infinite coordinates would make the chunk arithmetic and the distance comparisons in
     * loaded meaningless, so any such point fails.
     */
    public static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }
    public static boolean loaded(Level world, Vec3 start, Vec3 end) {
        // 4096 is 64 squared, so segments longer than 64 blocks are refused. The finite check must
        // come first because a NaN distance compares false against 4096 and would pass.
        if (!finite(start) || !finite(end) || start.distanceToSqr(end) > 4096.0) {
            return false;
        }
        // Each bound is padded by one block, floored, then shifted right by 4 to get a chunk
        // coordinate. Flooring before the shift keeps negatives correct: x = 15.5 to 20 gives
        // floor(14.5) >> 4 = 0 and floor(21) >> 4 = 1, so chunks 0 and 1 are checked.
        int minX = (int) Math.floor(Math.min(start.x, end.x) - 1.0) >> 4, maxX =
                (int) Math.floor(Math.max(start.x, end.x) + 1.0) >> 4;
        int minZ = (int) Math.floor(Math.min(start.z, end.z) - 1.0) >> 4, maxZ =
                (int) Math.floor(Math.max(start.z, end.z) + 1.0) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // A single missing chunk anywhere in the rectangle fails the whole segment, so
                // later raycasts only cross chunks the source reports as present.
                if (!world.getChunkSource().hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }
    /** Combines vanilla checks with the registered permission listeners, failing closed. */
    public static boolean permitted(ServerPlayer owner, BlockPos position, String operation) {
        // The && chain short-circuits, so listeners only see positions that are inside world
        // bounds, in a loaded chunk, inside the border and open to the owner in their current game
        // mode.
        ServerLevel world = owner.level();
        return world.isInWorldBounds(position)
                && world.hasChunkAt(position)
                && world.getWorldBorder().isWithinBounds(position)
                && world.mayInteract(owner, position)
                && !owner.blockActionRestricted(
                        world, position, owner.gameMode.getGameModeForPlayer())
                && ALLOW.invoker().allow(owner, position, operation);
    }
    /**
     * Casts from the eye to the target point, ignoring fluids. A miss, or a block hit within 0.3
     * blocks (0.09 is 0.3 squared) of the target, counts as a clear line, which tolerates the
     * target touching a wall.
     */
    public static boolean line(ServerPlayer owner, Vec3 target) {
        if (!loaded(owner.level(), owner.getEyePosition(), target)) {
            return false;
        }
        BlockHitResult hit = owner.level().clip(new ClipContext(owner.getEyePosition(), target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(target) < 0.09;
    }
    /** Casts to the block center and accepts a miss or a hit on that same block. */
    public static boolean seesBlock(ServerPlayer owner, BlockPos position) {
        Vec3 target = Vec3.atCenterOf(position);
        if (!loaded(owner.level(), owner.getEyePosition(), target)) {
            return false;
        }
        BlockHitResult hit = owner.level().clip(new ClipContext(owner.getEyePosition(), target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // The ray aims at the block centre, so it normally stops on the block's own face; a hit
        // reporting that same position still counts as seen.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(position);
    }
    public static boolean visible(ServerPlayer owner, Entity target) {
        // The level comparison comes first because the permission and ray checks that follow run
        // in the owner's level.
        return target.level() == owner.level()
                && !target.isSpectator()
                && !target.isInvisibleTo(owner)
                && permitted(owner, target.blockPosition(), "target")
                && line(owner, target.getBoundingBox().getCenter());
    }
    /**
     * Returns the block along the look direction using outline shapes, with fluids hit only when
     * requested. The result is null on a miss, on an unloaded path, when permission for "inspect"
     * is refused, or when range exceeds 64, since loaded rejects longer segments.
     */
    public static BlockHitResult block(ServerPlayer owner, double range, boolean fluids) {
        Vec3 target = owner.getEyePosition().add(owner.getLookAngle().scale(range));
        if (!loaded(owner.level(), owner.getEyePosition(), target)) {
            return null;
        }
        BlockHitResult hit = owner.level().clip(new ClipContext(owner.getEyePosition(), target,
                ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, owner));
        return hit.getType() == HitResult.Type.BLOCK && permitted(owner, hit.getBlockPos(), "inspect")
                ? hit : null;
    }
    public static boolean enemy(ServerPlayer owner, LivingEntity target) {
        // Exclusions run before any faction lookup, so the owner, familiars, carry partners, dead,
        // invulnerable, allied and tamed targets are never enemies.
        if (target == owner
                || target instanceof FamiliarEntity
                || CarryService.pair(owner, target)
                || !target.isAlive()
                || target.isSpectator()
                || target.isInvulnerable()
                || owner.isAlliedTo(target)
                || (target instanceof TamableAnimal tame && tame.isTame())) {
            return false;
        }
        if (target instanceof Player other) {
            ProgressionService.Session session = ProgressionService.session(owner.level().getServer());
            // Without a session or cycle store the faction check is skipped, and the vanilla PvP
            // rule alone decides.
            if (session != null && session.cycles != null) {
                CycleStore.Faction own = session.cycles.membership(owner.getUUID());
                CycleStore.Faction theirs = session.cycles.membership(other.getUUID());
                if (own != null && theirs != null && own.id().equals(theirs.id())) {
                    return false;
                }
            }
            return owner.canHarmPlayer(other) && !other.isCreative();
        }
        // A non-player counts as an enemy only when its type's mob category is MONSTER.
        return target.getType().getCategory() == MobCategory.MONSTER;
    }
    public static boolean boss(LivingEntity target) {
        // Exactly four vanilla types count as bosses.
        return target.getType() == EntityTypes.ENDER_DRAGON
                || target.getType() == EntityTypes.WITHER
                || target.getType() == EntityTypes.WARDEN
                || target.getType() == EntityTypes.ELDER_GUARDIAN;
    }
    public static List<LivingEntity> targets(
            ServerPlayer owner, double range, int max, Predicate<LivingEntity> filter, boolean line) {
        // The inflated box is a cube, and the distanceToSqr test trims it to a sphere. The
        // caller's filter runs before the permission check and the costlier raycast in visible.
        // Survivors are sorted nearest first and cut to max.
        return owner.level()
                .getEntitiesOfClass(
                        LivingEntity.class,
                        owner.getBoundingBox().inflate(range),
                        target -> target != owner
                                && !(target instanceof FamiliarEntity)
                                && target.isAlive()
                                && target.distanceToSqr(owner) <= range * range
                                && filter.test(target)
                                && permitted(owner, target.blockPosition(), "target")
                                && (!line || visible(owner, target)))
                .stream()
                .sorted(Comparator.comparingDouble(owner::distanceToSqr))
                .limit(max)
                .toList();
    }
    public static LivingEntity aimed(
            ServerPlayer owner, double range, Predicate<LivingEntity> filter) {
        Vec3 eye = owner.getEyePosition();
        Vec3 end = eye.add(owner.getLookAngle().scale(range));
        // Up to 64 visible candidates are kept when their box, padded by 0.25, is crossed by the
        // eye-to-range segment. The one whose box centre is nearest the eye wins, and the result
        // is null if none qualifies.
        return targets(owner, range, 64, filter, true).stream()
                .filter(target -> target.getBoundingBox().inflate(0.25)
                        .clip(eye, end)
                        .isPresent())
                .min(Comparator.comparingDouble(target ->
                        target.getBoundingBox().getCenter().distanceToSqr(eye)))
                .orElse(null);
    }
    public static List<ServerPlayer> allies(
            ServerPlayer owner, double range, int max, boolean includeOwner) {
        // A max below 1 returns an empty list before any entity search.
        if (max < 1) {
            return List.of();
        }
        List<ServerPlayer> candidates = new ArrayList<>();
        // Candidates are visible players in range, nearest first and at most 64, whose companion
        // record accepts allies and who are available. The owner is never among them because
        // targets excludes the owner.
        for (LivingEntity target : targets(owner, range, 64,
                entity -> entity instanceof ServerPlayer, true)) {
            ServerPlayer ally = (ServerPlayer) target;
            CompanionRecord record = CompanionService.record(ally);
            if (record != null && record.acceptAllies()
                    && CompanionService.available(ally)) {
                candidates.add(ally);
            }
        }
        Vec3 eye = owner.getEyePosition();
        Vec3 end = eye.add(owner.getLookAngle().scale(range));
        // Because candidates are in distance order, the aimed ally is the nearest one whose padded
        // box the look segment crosses.
        ServerPlayer aimed = candidates.stream()
                .filter(ally -> ally.getBoundingBox().inflate(0.25).clip(eye, end).isPresent())
                .findFirst()
                .orElse(null);
        // The order is the aimed ally, then the owner when includeOwner is set and there is room,
        // then the remaining candidates by distance. With max 2, includeOwner set and candidates A
        // (aimed) and B, the result is [A, owner]; if nobody is aimed it is [owner, A].
        List<ServerPlayer> result = new ArrayList<>();
        if (aimed != null) result.add(aimed);
        if (includeOwner && result.size() < max) result.add(owner);
        for (ServerPlayer ally : candidates) {
            if (result.size() >= max) break;
            if (ally != aimed) result.add(ally);
        }
        return List.copyOf(result);
    }
    public static boolean known(ServerPlayer owner, Block block) {
        // Knowledge is consulted only while the knowledge service reports the owner healthy.
        return BlockKnowledgeService.healthy(owner)
                && BlockKnowledgeService.knowledge(owner, block).known();
    }
    public static boolean safe(ServerPlayer owner, Vec3 position, boolean support) {
        if (!loaded(owner.level(), owner.position(), position)
                || !permitted(owner, BlockPos.containing(position), "move")) {
            return false;
        }
        // position is treated as feet, so the owner's box is moved by the offset from their
        // current feet. It is deflated by 0.01 so that merely touching a surface is not a
        // collision.
        AABB box = owner.getBoundingBox().move(position.subtract(owner.position()));
        if (!owner.level().noCollision(owner, box.deflate(0.01))) {
            return false;
        }
        if (!owner.level().getFluidState(BlockPos.containing(position)).isEmpty()) {
            return false;
        }
        // With support set, the box lowered by 0.1 must hit a block, meaning the spot stands on
        // something.
        return !support || !owner.level().noBlockCollision(owner, box.move(0.0, -0.1, 0.0));
    }
    public static boolean path(ServerPlayer owner, Vec3 destination) {
        double distance = owner.position().distanceTo(destination);
        // The path is sampled every quarter block, with at least one sample. A 2.6-block path
        // gives ceil(10.4) = 11 samples. The starting point (i = 0) is never tested.
        int samples = Math.max(1, (int) Math.ceil(distance * 4.0));
        for (int i = 1; i <= samples; i++) {
            Vec3 point = owner.position().lerp(destination, i / (double) samples);
            // Each sample checks chunk loading, "move" permission and block collision of the moved
            // box. Only block collision is tested here.
            if (!loaded(owner.level(), owner.position(), point)
                    || !permitted(owner, BlockPos.containing(point), "move")
                    || !owner.level().noBlockCollision(owner,
                    owner.getBoundingBox().move(point.subtract(owner.position())).deflate(0.01))) {
                return false;
            }
        }
        return true;
    }
    public static boolean teleportPath(ServerPlayer owner, Vec3 destination) {
        if (!loaded(owner.level(), owner.position(), destination)) {
            return false;
        }
        // Loading is checked once for the whole segment, and then only "move" permission is
        // checked every half block. Blocks between the two ends are not collision-tested.
        int samples = Math.max(1, (int) Math.ceil(owner.position().distanceTo(destination) * 2.0));
        for (int i = 1; i <= samples; i++) {
            if (!permitted(owner, BlockPos.containing(
                    owner.position().lerp(destination, i / (double) samples)), "move")) {
                return false;
            }
        }
        return true;
    }
    /** Prefers the top face of the aimed block, then samples positions along the look direction. */
    public static Vec3 teleportDestination(ServerPlayer owner, int range) {
        BlockHitResult targeted = block(owner, range, false);
        // Only a hit on a top face qualifies, and it is lifted 0.02 so the box starts just above
        // the surface. The ray runs from the eye, so the range is re-checked against the feet.
        if (targeted != null && targeted.getDirection() == Direction.UP) {
            Vec3 top = targeted.getLocation().add(0.0, 0.02, 0.0);
            if (top.distanceToSqr(owner.position()) <= range * range
                    && safe(owner, top, true)
                    && teleportPath(owner, top)) {
                return top;
            }
        }
        // The fallback walks back from range to 1 block in 0.25 steps, so the farthest passing
        // spot is returned first. Range 8 gives 29 distances, each tried at four heights.
        for (double distance = range; distance >= 1.0; distance -= 0.25) {
            Vec3 view = owner.position().add(owner.getLookAngle().scale(distance));
            for (int dy : new int[]{0, -1, 1, -2}) {
                // Heights are tried at the floored level, then one below, one above and two below,
                // each lifted 0.02.
                Vec3 candidate = new Vec3(view.x, Math.floor(view.y) + dy + 0.02, view.z);
                // Candidates more than range (plus 0.01 slack) from the feet, or closer than the
                // square root of 0.8 (about 0.89 blocks), are skipped.
                if (candidate.distanceToSqr(owner.position()) > range * range + 0.01
                        || candidate.distanceToSqr(owner.position()) < 0.8) {
                    continue;
                }
                if (safe(owner, candidate, true) && teleportPath(owner, candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }
    public static List<BlockPos> scan(
            ServerPlayer owner, int radius, int max, Predicate<BlockPos> filter) {
        List<BlockPos> result = new ArrayList<>();
        int visited = 0;
        // Positions come outward in Manhattan-distance order, so results are roughly nearest
        // first. The squared-radius test trims the diamond to a sphere, and the 65,536 visit cap
        // bounds the work for large radii.
        for (BlockPos pos : BlockPos.withinManhattan(owner.blockPosition(), radius)) {
            if (++visited > 65_536) {
                break;
            }
            if (pos.distSqr(owner.blockPosition()) > radius * radius
                    || !permitted(owner, pos, "probe")
                    || !filter.test(pos)) {
                continue;
            }
            // The position is copied with immutable so stored entries do not change as iteration
            // continues.
            result.add(pos.immutable());
            if (result.size() == max) {
                break;
            }
        }
        return List.copyOf(result);
    }
}
