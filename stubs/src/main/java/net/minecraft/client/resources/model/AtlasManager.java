// Stand-in for the host's AtlasManager: only what Sanctuary calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

public class AtlasManager {
    /**
     * Never throws here and builds a new atlas on every call.
     */
    public TextureAtlasLookup getAtlasOrThrow(Identifier id) { return new TextureAtlasLookup(); }
    public static final class TextureAtlasLookup extends net.minecraft.client.renderer.texture.TextureAtlas { }
}
