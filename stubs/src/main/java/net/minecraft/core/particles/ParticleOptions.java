// Stand-in for Minecraft's ParticleOptions: only what Sanctuary calls.
package net.minecraft.core.particles;

/**
 * This is a class in this stub, while Minecraft declares ParticleOptions as an interface.
 */
public class ParticleOptions {
}
