// Stand-in for Minecraft's Path: only what Sanctuary calls.
package net.minecraft.world.level.pathfinder;

public class Path {
    private final net.minecraft.core.BlockPos target;
    private final boolean reached;
    /**
     * Keeps no nodes, only the target and reached flag.
     */
    public Path(java.util.List<?> nodes, net.minecraft.core.BlockPos target, boolean reached) { this.target = target; this.reached = reached; }
    public boolean canReach() { return reached; }
}
