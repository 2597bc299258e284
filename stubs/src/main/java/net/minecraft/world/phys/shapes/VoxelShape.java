// Stand-in for Minecraft's VoxelShape: only what Sanctuary calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    /**
     * Returns this unshifted, unlike Minecraft, which moves the shape.
     */
    public VoxelShape move(double x, double y, double z) {
        return this;
    }

    public VoxelShape getFaceShape(net.minecraft.core.Direction direction) {
        return this;
    }

    public boolean isEmpty() {
        return this == Shapes.empty();
    }

    public VoxelShape move(net.minecraft.core.Vec3i offset) {
        return move(offset.getX(), offset.getY(), offset.getZ());
    }
    public java.util.List<net.minecraft.world.phys.AABB> toAabbs() { return java.util.List.of(); }
}
