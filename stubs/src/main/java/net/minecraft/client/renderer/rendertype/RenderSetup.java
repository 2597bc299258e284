// Stand-in for Minecraft's RenderSetup: only what Sanctuary calls.
package net.minecraft.client.renderer.rendertype;

public class RenderSetup {
    protected java.util.Map<String, ?> textures;

    static class TextureBinding {
    }
}
