// Stand-in for Minecraft's BlockParticleOption: only what Sanctuary calls.
package net.minecraft.core.particles;

public class BlockParticleOption {
}
