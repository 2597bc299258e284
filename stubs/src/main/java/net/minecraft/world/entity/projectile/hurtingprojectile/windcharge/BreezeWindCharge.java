// Stand-in for Minecraft's BreezeWindCharge: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.hurtingprojectile.windcharge;

public class BreezeWindCharge extends net.minecraft.world.entity.projectile.Projectile {
    public BreezeWindCharge(net.minecraft.world.entity.EntityType<? extends BreezeWindCharge> type, net.minecraft.world.level.Level level) { super(type, level); }
}
