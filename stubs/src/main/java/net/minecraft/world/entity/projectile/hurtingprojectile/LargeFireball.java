// Stand-in for Minecraft's LargeFireball: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

public class LargeFireball extends net.minecraft.world.entity.projectile.Projectile {
    private final int explosionPower;

    public LargeFireball(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.phys.Vec3 movement, int explosionPower) {
        super(net.minecraft.world.entity.EntityTypes.FIREBALL, level);
        this.explosionPower = explosionPower;
        setOwner(owner);
        // Eye height is used here; Minecraft spawns it at the owner's feet.
        if (owner != null) setPos(owner.getX(), owner.getEyeY(), owner.getZ());
        setDeltaMovement(movement);
    }
}
