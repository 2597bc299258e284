// Stand-in for Minecraft's TextureAtlas: only what Sanctuary calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    /**
     * Any name gets a new full-atlas sprite; Minecraft returns stitched sprites.
     */
    public TextureAtlasSprite getSprite(Identifier name) { return new TextureAtlasSprite(LOCATION_BLOCKS, new SpriteContents(name, 16, 16), 0, 1, 0, 1); }
}
