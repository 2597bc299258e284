// Stand-in for Minecraft's Profiler: only what Sanctuary calls.
package net.minecraft.util.profiling;

public class Profiler {
    public static ProfilerFiller get() {
        return ProfilerFiller.EMPTY;
    }
}
