// Stand-in for Minecraft's AbstractArrow: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.arrow;

public class AbstractArrow {
}
