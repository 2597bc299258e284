// Stand-in for Minecraft's Projectile: only what Sanctuary calls.
package net.minecraft.world.entity.projectile;

public class Projectile extends net.minecraft.world.entity.Entity {
    private net.minecraft.world.entity.Entity owner;

    protected Projectile(net.minecraft.world.entity.EntityType<? extends Projectile> type, net.minecraft.world.level.Level level) { super(type, level); }
    protected Projectile() { super(); }
    public net.minecraft.world.entity.Entity getOwner() { return owner; }
    public void setOwner(net.minecraft.world.entity.Entity owner) { this.owner = owner; }
    /**
     * Inaccuracy is ignored; Minecraft scatters the direction by it.
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        setDeltaMovement(new net.minecraft.world.phys.Vec3(x, y, z).normalize().scale(velocity));
    }
    /**
     * Minecraft lets the owner be hit once the projectile has left it.
     */
    protected boolean canHitEntity(net.minecraft.world.entity.Entity target) { return target.canBeHitByProjectile() && target != owner; }
    protected void onHit(net.minecraft.world.phys.HitResult result) {}
    protected void onHitEntity(net.minecraft.world.phys.EntityHitResult result) {}
    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult result) {}
    protected double getDefaultGravity() { return 0.03; }
}
