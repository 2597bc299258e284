// Stand-in for the host's TextureManager: only what Sanctuary calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();
    /**
     * Unknown ids get an empty atlas; Minecraft loads the texture image.
     */
    public AbstractTexture getTexture(Identifier id) { return textures.computeIfAbsent(id, k -> new TextureAtlas()); }
    public void register(Identifier id, AbstractTexture texture) { textures.put(id, texture); }
    public void release(Identifier id) { AbstractTexture old = textures.remove(id); if (old != null) old.close(); }
}
