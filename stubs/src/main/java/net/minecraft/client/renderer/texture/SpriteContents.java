// Stand-in for the host's SpriteContents: only what Sanctuary calls.
package net.minecraft.client.renderer.texture;

public record SpriteContents(net.minecraft.resources.Identifier name, int width, int height) {
}
