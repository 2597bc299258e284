// Stand-in for Minecraft's SimpleParticleType: a particle type that is its own option.
package net.minecraft.core.particles;

/**
 * In this stub it is only a ParticleOptions. In Minecraft, a SimpleParticleType is also a
 * ParticleType.
 */
public class SimpleParticleType extends ParticleOptions {
}
