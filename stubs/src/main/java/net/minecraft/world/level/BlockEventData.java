// Stand-in for Minecraft's BlockEventData: only what Sanctuary calls.
package net.minecraft.world.level;

public class BlockEventData {

    /**
     * Always the origin here; Minecraft returns the event's position.
     */
    public net.minecraft.core.BlockPos pos() {
        return net.minecraft.core.BlockPos.ZERO;
    }
}
