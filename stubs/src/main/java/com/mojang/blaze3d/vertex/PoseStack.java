// Stand-in for Blaze3D's PoseStack: only what Sanctuary calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    /** One level of the stack: the position matrix and the normal matrix. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;
        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }
    private final ArrayDeque<Pose> stack = new ArrayDeque<>();
    public PoseStack() { stack.push(new Pose(new Matrix4f(), new Matrix3f())); }
    public void pushPose() { stack.push(last().copy()); }
    public void popPose() { stack.pop(); }
    public Pose last() { return stack.peek(); }
    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }
    public void scale(float x, float y, float z) { last().pose.scale(x, y, z); last().normal.scale(Math.signum(x) / Math.max(1e-6F, Math.abs(x)), Math.signum(y) / Math.max(1e-6F, Math.abs(y)), Math.signum(z) / Math.max(1e-6F, Math.abs(z))); }
    public void mulPose(Quaternionfc rotation) { last().pose.rotate(rotation); last().normal.rotate(rotation); }
    /**
     * Only the position matrix changes here, while Blaze3D also updates the normal matrix from the
     * given matrix.
     */
    public void mulPose(org.joml.Matrix4fc matrix) { last().pose.mul(matrix); }
    public void rotate(Quaternionfc rotation) { mulPose(rotation); }
}
