// Stand-in for Blaze3D's VertexConsumer: only what Sanctuary calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int red, int green, int blue, int alpha);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setUv1(int u, int v);
    VertexConsumer setUv2(int u, int v);
    VertexConsumer setNormal(float x, float y, float z);
    VertexConsumer setLineWidth(float width);
    default VertexConsumer setColor(int argb) { return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24); }
    default VertexConsumer setUv3(float u, float v) { return this; }
    default VertexConsumer setLight(int light) { return setUv2(light & 0xFFFF, light >> 16 & 0xFFFF); }
    default VertexConsumer setOverlay(int overlay) { return setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF); }
    default VertexConsumer addVertex(org.joml.Vector3fc position) { return addVertex(position.x(), position.y(), position.z()); }
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { org.joml.Vector3f v = pose.pose().transformPosition(x, y, z, new org.joml.Vector3f()); return addVertex(v.x, v.y, v.z); }
    default VertexConsumer addVertex(org.joml.Matrix4fc matrix, float x, float y, float z) { org.joml.Vector3f v = matrix.transformPosition(x, y, z, new org.joml.Vector3f()); return addVertex(v.x, v.y, v.z); }
    /**
     * The result is never normalized here; Blaze3D normalizes it after a non-uniform scale.
     */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { org.joml.Vector3f n = pose.normal().transform(x, y, z, new org.joml.Vector3f()); return setNormal(n.x, n.y, n.z); }
}
