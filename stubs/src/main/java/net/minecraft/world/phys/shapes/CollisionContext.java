// Stand-in for Minecraft's CollisionContext: only what Sanctuary calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    default boolean isPlacement() {
        return false;
    }

    default boolean isDescending() {
        return false;
    }

    default boolean isAbove(net.minecraft.world.phys.shapes.VoxelShape shape, net.minecraft.core.BlockPos pos, boolean canAscend) {
        return false;
    }
    /**
     * Ignores the entity, unlike Minecraft, whose context is built from it.
     */
    static CollisionContext of(net.minecraft.world.entity.Entity entity) { return new CollisionContext() {}; }
}
