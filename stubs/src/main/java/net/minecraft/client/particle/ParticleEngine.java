// Stand-in for the host's ParticleEngine: only what Sanctuary calls.
package net.minecraft.client.particle;

public class ParticleEngine {
    /**
     * Drops the particle here; Minecraft queues it for ticking and drawing.
     */
    public void add(net.minecraft.client.particle.Particle particle) { }
}
