// Stand-in for Minecraft's DragonFireball: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

public class DragonFireball {
}
