// Stand-in for Minecraft's TextureAtlas: only what Sanctuary calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
