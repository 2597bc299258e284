// Stand-in for Minecraft's ProjectileUtil: only what Sanctuary calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {

    /**
     * Always null here; Minecraft returns the nearest hit.
     */
    public static net.minecraft.world.phys.EntityHitResult getEntityHitResult(net.minecraft.world.entity.Entity shooter, net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, net.minecraft.world.phys.AABB box, java.util.function.Predicate<net.minecraft.world.entity.Entity> filter, double maxDistanceSqr) {
        return null;
    }
}
