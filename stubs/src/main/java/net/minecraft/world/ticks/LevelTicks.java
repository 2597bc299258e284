// Stand-in for Minecraft's LevelTicks: only what Sanctuary calls.
package net.minecraft.world.ticks;

public class LevelTicks<T> {
    protected it.unimi.dsi.fastutil.longs.Long2ObjectMap<net.minecraft.world.ticks.LevelChunkTicks<?>> allContainers;

    protected java.util.Queue<net.minecraft.world.ticks.ScheduledTick<?>> toRunThisTick;

    protected java.util.List<net.minecraft.world.ticks.ScheduledTick<?>> alreadyRunThisTick;
}
