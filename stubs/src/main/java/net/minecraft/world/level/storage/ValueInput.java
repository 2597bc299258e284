// Stand-in for Minecraft's ValueInput: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class ValueInput {

    /**
     * Always the fallback; nothing is stored here.
     */
    public int getIntOr(String key, int fallback) {
        return fallback;
    }

    public <T> java.util.Optional<T> read(String key, com.mojang.serialization.Codec<T> codec) {
        return java.util.Optional.empty();
    }
    public java.util.Optional<ValueInput> child(String key) { return java.util.Optional.empty(); }
}
