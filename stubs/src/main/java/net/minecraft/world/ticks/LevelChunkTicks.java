// Stand-in for Minecraft's LevelChunkTicks: only what Sanctuary calls.
package net.minecraft.world.ticks;

public class LevelChunkTicks<T> {

    /**
     * Always 0 here; Minecraft counts the scheduled ticks.
     */
    public int count() {
        return 0;
    }
}
