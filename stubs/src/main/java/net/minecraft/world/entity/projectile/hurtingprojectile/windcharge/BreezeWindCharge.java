// Stand-in for Minecraft's BreezeWindCharge: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.hurtingprojectile.windcharge;

public class BreezeWindCharge {
}
