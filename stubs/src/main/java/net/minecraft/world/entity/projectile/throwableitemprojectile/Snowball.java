// Stand-in for Minecraft's Snowball: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class Snowball {
}
