// Stand-in for Minecraft's ValueOutput: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class ValueOutput {

    /**
     * Discards the value here.
     */
    public void putInt(String key, int value) {
    }

    public <T> void store(String key, com.mojang.serialization.Codec<T> codec, T value) {
    }
    public ValueOutput child(String key) { return new ValueOutput(); }
}
