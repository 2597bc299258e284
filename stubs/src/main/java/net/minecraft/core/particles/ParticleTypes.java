// Stand-in for Minecraft's ParticleTypes: only what Sanctuary calls.
package net.minecraft.core.particles;

public class ParticleTypes {
}
