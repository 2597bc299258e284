// Stand-in for Minecraft's GameRule: only what Sanctuary calls.
package net.minecraft.world.level.gamerules;

public class GameRule<T> {
    private final T defaultValue;
    public GameRule(T defaultValue) {
        this.defaultValue = defaultValue;
    }
    public T defaultValue() {
        return defaultValue;
    }
}
