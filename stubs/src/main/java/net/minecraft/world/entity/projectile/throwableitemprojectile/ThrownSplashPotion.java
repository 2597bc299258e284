// Stand-in for Minecraft's ThrownSplashPotion: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownSplashPotion extends net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile {
    public ThrownSplashPotion(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.item.ItemStack item) { super(net.minecraft.world.entity.EntityTypes.SPLASH_POTION, level, owner, item); }
    @Override protected net.minecraft.world.item.Item getDefaultItem() { return net.minecraft.world.item.Items.SPLASH_POTION; }
}
