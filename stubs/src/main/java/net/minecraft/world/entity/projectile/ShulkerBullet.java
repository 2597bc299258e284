// Stand-in for Minecraft's ShulkerBullet: only what Sanctuary calls.
package net.minecraft.world.entity.projectile;

public class ShulkerBullet {
}
