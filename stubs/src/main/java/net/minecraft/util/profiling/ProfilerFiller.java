// Stand-in for Minecraft's ProfilerFiller: sections are pushed and popped and nothing is measured.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };

    default void pop() {
    }
}
