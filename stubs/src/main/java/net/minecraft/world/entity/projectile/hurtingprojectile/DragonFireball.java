// Stand-in for Minecraft's DragonFireball: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

public class DragonFireball extends net.minecraft.world.entity.projectile.Projectile {
    public DragonFireball(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.phys.Vec3 movement) {
        super(net.minecraft.world.entity.EntityTypes.DRAGON_FIREBALL, level);
        setOwner(owner);
        // Eye height is used here; Minecraft starts at the owner's feet.
        if (owner != null) setPos(owner.getX(), owner.getEyeY(), owner.getZ());
        setDeltaMovement(movement);
    }
}
