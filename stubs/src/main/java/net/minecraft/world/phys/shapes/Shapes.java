// Stand-in for Minecraft's Shapes: only what Sanctuary calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
    private static final net.minecraft.world.phys.shapes.VoxelShape BLOCK = new net.minecraft.world.phys.shapes.VoxelShape();

    private static final net.minecraft.world.phys.shapes.VoxelShape EMPTY = new net.minecraft.world.phys.shapes.VoxelShape();

    public static net.minecraft.world.phys.shapes.VoxelShape block() {
        return BLOCK;
    }

    public static net.minecraft.world.phys.shapes.VoxelShape empty() {
        return EMPTY;
    }

    /**
     * Returns first and ignores others, unlike Minecraft, which returns their union.
     */
    public static net.minecraft.world.phys.shapes.VoxelShape or(net.minecraft.world.phys.shapes.VoxelShape first, net.minecraft.world.phys.shapes.VoxelShape... others) {
        return first;
    }

    /**
     * Maps every direction to the same unrotated shape; Minecraft rotates it.
     */
    public static java.util.Map<net.minecraft.core.Direction, net.minecraft.world.phys.shapes.VoxelShape> rotateHorizontal(net.minecraft.world.phys.shapes.VoxelShape shape) {
        java.util.Map<net.minecraft.core.Direction, net.minecraft.world.phys.shapes.VoxelShape> result = new java.util.EnumMap<>(net.minecraft.core.Direction.class);
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.Plane.HORIZONTAL) result.put(direction, shape);
        return result;
    }

    /**
     * Always false here; Minecraft tests the shapes.
     */
    public static boolean joinIsNotEmpty(net.minecraft.world.phys.shapes.VoxelShape first, net.minecraft.world.phys.shapes.VoxelShape second, BooleanOp op) {
        return false;
    }
    public static VoxelShape create(net.minecraft.world.phys.AABB box) { return block(); }
}
