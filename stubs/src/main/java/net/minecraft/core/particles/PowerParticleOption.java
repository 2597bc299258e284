// Stand-in for Minecraft's PowerParticleOption: only what Sanctuary calls.
package net.minecraft.core.particles;

public class PowerParticleOption {
}
