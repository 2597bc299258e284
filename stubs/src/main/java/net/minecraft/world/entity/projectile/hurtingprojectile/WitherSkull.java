// Stand-in for Minecraft's WitherSkull: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

public class WitherSkull {
}
