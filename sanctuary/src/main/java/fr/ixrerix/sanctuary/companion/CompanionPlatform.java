/*
 * Gives a player a temporary, thin 3×3 collision slab beside a block they aim at. prepare checks
 * the spot and returns a deferred action that stores the slab in a shared per-player map. collide
 * then adds the slab to that player's collision shapes, while current drops the entry once it
 * expires, changes dimension or loses its support. The client fills the same map through client.
 */
package fr.ixrerix.sanctuary.companion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CompanionPlatform {
    private record Platform(Vec3 center, long until, String dimension, BlockPos support) {}
    private static final Map<Player, Platform> PLATFORMS = Collections.synchronizedMap(new WeakHashMap<>());
    private CompanionPlatform() {}

    public static CompanionActions.Prepared prepare(ServerPlayer p) {
        if (!p.onGround() || p.isPassenger() || CompanionEffects.suspended(p) || active(p)) return CompanionActions.Prepared.no("need_ground");
        BlockHitResult hit = CompanionWorld.block(p, p.blockInteractionRange(), false);
        if (hit == null || hit.getDirection().getAxis() == Direction.Axis.Y) return CompanionActions.Prepared.no("need_support_side");
        // The slab sits two blocks out from the aimed side face, with its top at the floor of that
        // cell: the east face of a block at (10,64,5) gives a center of (12.5,65.0,5.5).
        Vec3 center = Vec3.atCenterOf(hit.getBlockPos().relative(hit.getDirection(), 2)).add(0, .5, 0);
        if (p.getEyePosition().distanceToSqr(center) > Math.pow(p.blockInteractionRange(), 2)) return CompanionActions.Prepared.no("out_of_range");
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos pos = BlockPos.containing(center.add(x, 0, z));
            // The cell at the slab's height and the cell beneath must both be permitted in all
            // nine columns; a single refusal rejects the whole platform.
            if (!CompanionWorld.permitted(p, pos, "platform") || !CompanionWorld.permitted(p, pos.below(), "platform")) return CompanionActions.Prepared.no("refused");
        }
        AABB shape = box(center);
        if (!p.level().noBlockCollision(p, shape.inflate(0, .05, 0))) return CompanionActions.Prepared.no("blocked");
        return CompanionActions.Prepared.yes(() -> {
            // The slab lasts 160 game ticks from activation, and the aimed block becomes the
            // support that current later requires to stay solid.
            PLATFORMS.put(p, new Platform(center, p.level().getGameTime() + 160, p.level().dimension().toString(), hit.getBlockPos().immutable()));
            CompanionService.marker(p, center, 0xBBA4DEED, 160, "cloud");
        });
    }
    private static AABB box(Vec3 c) { return new AABB(c.x - 1.5, c.y - 1/16d, c.z - 1.5, c.x + 1.5, c.y, c.z + 1.5); }
    /**
     * Client entries have no support block; a tick count below 1 removes the entry, and longer
     * counts are capped at 160.
     */
    public static void client(Player p, Vec3 center, int ticks) { if (ticks < 1) PLATFORMS.remove(p); else PLATFORMS.put(p, new Platform(center, p.level().getGameTime() + Math.min(160, ticks), p.level().dimension().toString(), null)); }
    public static void clear(Player p) { if (PLATFORMS.remove(p) != null && p instanceof ServerPlayer sp) CompanionService.marker(sp, p.position(), 0, 1, "cloud_remove"); }
    public static boolean active(Player p) { return current(p) != null; }
    /**
     * Each lookup checks the entry again. On the server it also needs the happy ghast companion,
     * permission on the support block and a non-empty collision shape there. A failed check clears
     * the entry, which on the server also sends a removal marker.
     */
    private static Platform current(Player p) { Platform platform = PLATFORMS.get(p); if (platform == null) return null; boolean valid = p.isAlive() && !p.isRemoved() && !p.isPassenger() && p.level().getGameTime() < platform.until() && p.level().dimension().toString().equals(platform.dimension()); if (p instanceof ServerPlayer sp) valid &= CompanionService.has(sp, CompanionType.HAPPY_GHAST) && platform.support() != null && CompanionWorld.permitted(sp, platform.support(), "platform") && !sp.level().getBlockState(platform.support()).getCollisionShape(sp.level(), platform.support()).isEmpty(); if (!valid) { clear(p); return null; } return platform; }
    /**
     * The caller's list is left untouched; a copy with the slab added is returned only when the
     * slab intersects the queried area.
     */
    public static List<VoxelShape> collide(Entity e, AABB area, List<VoxelShape> original) { if (!(e instanceof Player p)) return original; Platform platform = current(p); if (platform == null) return original; AABB box = box(platform.center()); if (!box.intersects(area)) return original; var copy = new ArrayList<>(original); copy.add(Shapes.create(box)); return copy; }
}
