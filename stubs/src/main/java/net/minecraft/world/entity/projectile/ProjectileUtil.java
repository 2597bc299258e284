// Stand-in for Minecraft's ProjectileUtil: only what Sanctuary calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
