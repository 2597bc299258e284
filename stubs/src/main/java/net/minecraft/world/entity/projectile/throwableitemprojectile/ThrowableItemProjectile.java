// Stand-in for Minecraft's ThrowableItemProjectile: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public abstract class ThrowableItemProjectile extends net.minecraft.world.entity.projectile.Projectile {
    private net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.EMPTY;

    protected ThrowableItemProjectile(net.minecraft.world.entity.EntityType<? extends ThrowableItemProjectile> type, net.minecraft.world.level.Level level) { super(type, level); }
    protected ThrowableItemProjectile(net.minecraft.world.entity.EntityType<? extends ThrowableItemProjectile> type, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.item.ItemStack item) {
        super(type, level);
        setOwner(owner);
        setItem(item);
        if (owner != null) setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }
    protected abstract net.minecraft.world.item.Item getDefaultItem();
    public void setItem(net.minecraft.world.item.ItemStack item) { this.item = item.copy(); }
}
