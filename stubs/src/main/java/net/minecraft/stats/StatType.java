// Stand-in for Minecraft's StatType: only what Sanctuary calls.
package net.minecraft.stats;

public class StatType<T> {
    private final String name;
    private final java.util.Map<T, Stat<T>> stats = new java.util.HashMap<>();

    public StatType(String name) { this.name = name; }

    /** One stat object per value, so stats compare by identity like the game's. */
    public Stat<T> get(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(this, v)); }

    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable("stat_type.minecraft." + name);
    }
}
