package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * A cobweb worn on the head: the block's two crossed diagonal planes in the unit cube, seen from
 * both sides, with the cobweb texture.
 */
final class HeadCosmeticWeb {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/block/cobweb.png");
    /** Corners (x, z) of the two diagonals; each plane spans the full block height. */
    private static final float[][] PLANES = {{0, 0, 1, 1}, {0, 1, 1, 0}};

    private HeadCosmeticWeb() {}

    static void submit(PoseStack pose, SubmitNodeCollector collector, int light) {
        // entityCutoutNoCull is a cutout type with no face culling, so transparent texels are
        // dropped and each plane renders from both sides.
        collector.submitCustomGeometry(pose, RenderTypes.entityCutoutNoCull(TEXTURE), (matrix, vertices) -> {
            for (float[] p : PLANES) {
                // Each quad runs bottom-left, top-left, top-right, bottom-right. V is 1 at y = 0
                // and 0 at y = 1, so the top row of the texture lands at the top of the block.
                float[][] corners = {{p[0], 0, p[1], 0, 1}, {p[0], 1, p[1], 0, 0}, {p[2], 1, p[3], 1, 0}, {p[2], 0, p[3], 1, 1}};
                for (float[] c : corners) {
                    // Color -1 is opaque white, which leaves the texture untinted. The normal is
                    // fixed upward for every vertex, so both planes get the same shading whatever
                    // their facing.
                    vertices.addVertex(matrix, c[0], c[1], c[2]).setColor(-1).setUv(c[3], c[4])
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(matrix, 0, 1, 0);
                }
            }
        });
    }
}
