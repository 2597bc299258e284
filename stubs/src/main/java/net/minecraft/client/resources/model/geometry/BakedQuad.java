// Stand-in for Minecraft's BakedQuad: only what Sanctuary calls.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public record BakedQuad(org.joml.Vector3fc position0, org.joml.Vector3fc position1, org.joml.Vector3fc position2, org.joml.Vector3fc position3, long packedUV0, long packedUV1, long packedUV2, long packedUV3, net.minecraft.core.Direction direction, MaterialInfo materialInfo) {
    /** The sprite, tint and light of a quad. */
    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex, int lightEmission, boolean shade) { }
    public org.joml.Vector3fc position(int vertex) { return switch (vertex) { case 0 -> position0; case 1 -> position1; case 2 -> position2; default -> position3; }; }
    public long packedUV(int vertex) { return switch (vertex) { case 0 -> packedUV0; case 1 -> packedUV1; case 2 -> packedUV2; default -> packedUV3; }; }
}
