// Stand-in for Minecraft's Material: only what Sanctuary calls.
package net.minecraft.client.resources.model.sprite;

public record Material(net.minecraft.resources.Identifier atlas, net.minecraft.resources.Identifier texture) {
    /** A material resolved to its sprite. */
    public record Baked(net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, boolean forceTranslucent) { }
}
