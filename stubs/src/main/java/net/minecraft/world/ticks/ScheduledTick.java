// Stand-in for Minecraft's ScheduledTick: only what Sanctuary calls.
package net.minecraft.world.ticks;

public class ScheduledTick<T> {

    /**
     * Always ZERO here, not the tick's own position.
     */
    public net.minecraft.core.BlockPos pos() {
        return net.minecraft.core.BlockPos.ZERO;
    }
}
