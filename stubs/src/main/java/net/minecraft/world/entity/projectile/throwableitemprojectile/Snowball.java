// Stand-in for Minecraft's Snowball: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class Snowball extends net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile {
    public Snowball(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.item.ItemStack item) { super(net.minecraft.world.entity.EntityTypes.SNOWBALL, level, owner, item); }
    @Override protected net.minecraft.world.item.Item getDefaultItem() { return net.minecraft.world.item.Items.SNOWBALL; }
}
