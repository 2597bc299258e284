// Stand-in for Minecraft's CustomHeadLayer: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

public class CustomHeadLayer {
    /** Head item placement. */
    public record Transforms(float yOffset, float skullYOffset, float horizontalScale) { public static final Transforms DEFAULT = new Transforms(0.0F, 0.0F, 1.0F); }
    public static void translateToHead(PoseStack pose, Transforms transforms) { pose.translate(0.0F, -0.25F + transforms.yOffset(), 0.0F); pose.scale(0.625F, -0.625F, -0.625F); }
}
