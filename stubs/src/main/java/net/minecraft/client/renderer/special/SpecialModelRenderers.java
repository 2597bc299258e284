// Stand-in for Minecraft's SpecialModelRenderers: only what Sanctuary calls.
package net.minecraft.client.renderer.special;

public class SpecialModelRenderers {
    private static final net.minecraft.util.ExtraCodecs.LateBoundIdMapper<net.minecraft.resources.Identifier, com.mojang.serialization.MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> ID_MAPPER = new net.minecraft.util.ExtraCodecs.LateBoundIdMapper<>();
}
