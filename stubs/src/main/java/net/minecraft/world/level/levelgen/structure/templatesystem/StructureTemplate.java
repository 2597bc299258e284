// Stand-in for Minecraft's StructureTemplate: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
    /** An empty template covers only its origin block. */
    public net.minecraft.world.level.levelgen.structure.BoundingBox getBoundingBox(StructurePlaceSettings settings, net.minecraft.core.BlockPos position) {
        return new net.minecraft.world.level.levelgen.structure.BoundingBox(position.getX(), position.getY(), position.getZ(), position.getX(), position.getY(), position.getZ());
    }

    /** Turns a template-local offset by the settings' rotation about the origin. */
    public static net.minecraft.core.BlockPos calculateRelativePosition(StructurePlaceSettings settings, net.minecraft.core.BlockPos position) {
        int x = position.getX(), z = position.getZ();
        return switch (settings.getRotation()) {
            case NONE -> position;
            case CLOCKWISE_90 -> new net.minecraft.core.BlockPos(-z, position.getY(), x);
            case CLOCKWISE_180 -> new net.minecraft.core.BlockPos(-x, position.getY(), -z);
            case COUNTERCLOCKWISE_90 -> new net.minecraft.core.BlockPos(z, position.getY(), -x);
        };
    }

    /**
     * Always zero here; Minecraft gives the loaded template's size.
     */
    public net.minecraft.core.Vec3i getSize() {
        return net.minecraft.core.Vec3i.ZERO;
    }
}
