// Stand-in for Minecraft's ModelFeatureRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    /** The block breaking overlay of a block. */
    public record CrumblingOverlay(int progress, com.mojang.blaze3d.vertex.PoseStack.Pose cameraPose) { }
}
