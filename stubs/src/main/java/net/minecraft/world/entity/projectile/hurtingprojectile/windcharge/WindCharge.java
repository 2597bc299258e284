// Stand-in for Minecraft's WindCharge: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.hurtingprojectile.windcharge;

public class WindCharge extends net.minecraft.world.entity.projectile.Projectile {
}
