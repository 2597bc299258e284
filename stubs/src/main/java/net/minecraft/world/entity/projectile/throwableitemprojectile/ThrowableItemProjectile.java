// Stand-in for Minecraft's ThrowableItemProjectile: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrowableItemProjectile {
}
