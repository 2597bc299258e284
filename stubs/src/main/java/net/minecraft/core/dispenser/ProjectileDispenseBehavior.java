// Stand-in for Minecraft's ProjectileDispenseBehavior: only what Sanctuary calls.
package net.minecraft.core.dispenser;

public class ProjectileDispenseBehavior {
}
