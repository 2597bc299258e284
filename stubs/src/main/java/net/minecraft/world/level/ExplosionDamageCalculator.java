// Stand-in for Minecraft's ExplosionDamageCalculator: only what Sanctuary calls.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
