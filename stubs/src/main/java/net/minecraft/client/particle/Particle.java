// Stand-in for the host's Particle: only what Sanctuary calls.
package net.minecraft.client.particle;

public abstract class Particle {
    protected final net.minecraft.client.multiplayer.ClientLevel level;
    protected double x, y, z, xd, yd, zd;
    protected int lifetime;
    /**
     * lifetime stays 0; Minecraft sets it to a random value in this constructor.
     */
    protected Particle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z) { this.level = level; this.x = x; this.y = y; this.z = z; }
    protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
    protected float gravity;
    protected float friction = 0.98F;
    public void setParticleSpeed(double dx, double dy, double dz) { xd = dx; yd = dy; zd = dz; }
}
