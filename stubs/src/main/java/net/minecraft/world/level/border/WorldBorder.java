// Stand-in for Minecraft's WorldBorder: only what Sanctuary calls.
package net.minecraft.world.level.border;

public class WorldBorder {
    public boolean isWithinBounds(net.minecraft.core.BlockPos pos) {
        // Always true, where Minecraft checks the position against the border.
        return true;
    }
    public boolean isWithinBounds(net.minecraft.world.phys.AABB box) { return true; }
}
