// Stand-in for Minecraft's TextureAtlasSprite: only what Sanctuary calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
