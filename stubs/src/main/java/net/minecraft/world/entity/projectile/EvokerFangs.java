// Stand-in for Minecraft's EvokerFangs: only what Sanctuary calls.
package net.minecraft.world.entity.projectile;

public class EvokerFangs {
}
