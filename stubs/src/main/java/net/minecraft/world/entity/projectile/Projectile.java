// Stand-in for Minecraft's Projectile: only what Sanctuary calls.
package net.minecraft.world.entity.projectile;

public class Projectile {
}
