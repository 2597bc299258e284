// Stand-in for Minecraft's ThrownSplashPotion: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownSplashPotion {
}
