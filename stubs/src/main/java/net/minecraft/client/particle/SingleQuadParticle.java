// Stand-in for Minecraft's SingleQuadParticle: only what Sanctuary calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    /** Which pass draws the particle. */
    public enum Layer { OPAQUE_TERRAIN, TRANSLUCENT_TERRAIN, OPAQUE_ITEMS, TRANSLUCENT_ITEMS, OPAQUE, TRANSLUCENT }
    protected TextureAtlasSprite sprite;
    /**
     * Fixed at 0.1; Minecraft scales it by a random factor for each particle.
     */
    protected float quadSize = 0.1F;
    protected float rCol = 1, gCol = 1, bCol = 1, alpha = 1;
    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) { super(level, x, y, z); this.sprite = sprite; }
    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    protected abstract Layer getLayer();
}
