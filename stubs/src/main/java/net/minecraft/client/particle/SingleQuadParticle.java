// Stand-in for Minecraft's SingleQuadParticle: only what Sanctuary calls.
package net.minecraft.client.particle;

public class SingleQuadParticle {
}
