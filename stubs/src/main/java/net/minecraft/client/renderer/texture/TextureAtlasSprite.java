// Stand-in for Minecraft's TextureAtlasSprite: only what Sanctuary calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;
    private final float u0, u1, v0, v1;
    public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, float u0, float u1, float v0, float v1) { this.atlasLocation = atlasLocation; this.contents = contents; this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1; }
    public Identifier atlasLocation() { return atlasLocation; }
    public SpriteContents contents() { return contents; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }
    public float getU(float local) { return u0 + (u1 - u0) * local; }
    public float getV(float local) { return v0 + (v1 - v0) * local; }
    /**
     * Always false here; Minecraft reports whether the sprite's contents are animated.
     */
    public boolean isAnimated() { return false; }
}
