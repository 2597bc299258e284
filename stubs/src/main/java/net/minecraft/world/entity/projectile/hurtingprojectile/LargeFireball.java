// Stand-in for Minecraft's LargeFireball: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

public class LargeFireball {
}
