// Stand-in for Minecraft's ShulkerBullet: only what Sanctuary calls.
package net.minecraft.world.entity.projectile;

public class ShulkerBullet extends net.minecraft.world.entity.projectile.Projectile {
    private final net.minecraft.world.entity.Entity target;

    public ShulkerBullet(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.entity.Entity target, net.minecraft.core.Direction.Axis axis) {
        super(net.minecraft.world.entity.EntityTypes.SHULKER_BULLET, level);
        setOwner(owner);
        this.target = target;
        if (owner != null) setPos(owner.getX(), owner.getY(), owner.getZ());
    }
}
