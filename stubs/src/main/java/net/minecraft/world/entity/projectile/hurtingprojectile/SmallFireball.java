// Stand-in for Minecraft's SmallFireball: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

public class SmallFireball {
}
