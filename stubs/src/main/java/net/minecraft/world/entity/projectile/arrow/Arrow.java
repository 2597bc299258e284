// Stand-in for Minecraft's Arrow: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.arrow;

public class Arrow extends net.minecraft.world.entity.projectile.arrow.AbstractArrow {
    private final java.util.List<net.minecraft.world.effect.MobEffectInstance> effects = new java.util.ArrayList<>();

    public Arrow(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.item.ItemStack pickupItem, net.minecraft.world.item.ItemStack weapon) {
        super(net.minecraft.world.entity.EntityTypes.ARROW, owner, level, pickupItem, weapon);
    }
    public void addEffect(net.minecraft.world.effect.MobEffectInstance effect) { effects.add(effect); }
}
