// Stand-in for Minecraft's ModelPart: only what Sanctuary calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelPart {
    protected java.util.List<net.minecraft.client.model.geom.ModelPart.Cube> cubes;

    protected java.util.Map<String, net.minecraft.client.model.geom.ModelPart> children;

    /**
     * Holds only bounds; Minecraft's Cube also builds the textured faces.
     */
    public static final class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;
        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) { this.minX = minX; this.minY = minY; this.minZ = minZ; this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ; }
    }
    public float x, y, z, xRot, yRot, zRot, xScale = 1, yScale = 1, zScale = 1;
    public ModelPart(java.util.List<Cube> cubes, java.util.Map<String, ModelPart> children) { this.cubes = cubes; this.children = children; }
    public ModelPart getChild(String name) { ModelPart child = children.get(name); if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name); return child; }
    public void translateAndRotate(PoseStack pose) { pose.translate(x / 16.0F, y / 16.0F, z / 16.0F); if (xRot != 0 || yRot != 0 || zRot != 0) pose.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot)); if (xScale != 1 || yScale != 1 || zScale != 1) pose.scale(xScale, yScale, zScale); }
    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public void setRotation(float x, float y, float z) { xRot = x; yRot = y; zRot = z; }
}
