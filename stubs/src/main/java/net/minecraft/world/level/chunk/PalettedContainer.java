// Stand-in for Minecraft's PalettedContainer: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class PalettedContainer<T> {
    public boolean maybeHas(java.util.function.Predicate<T> predicate) {
        // Always false, where Minecraft tests the palette entries.
        return false;
    }

    public void count(CountConsumer<T> consumer) {
    }

    @FunctionalInterface
    public interface CountConsumer<T> {
        void accept(T value, int count);
    }
}
