// Stand-in for Minecraft's StatsCounter: only what Sanctuary calls.
package net.minecraft.stats;

public class StatsCounter {
    private final java.util.Map<Stat<?>, Integer> values = new java.util.HashMap<>();
    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }

    public <T> int getValue(net.minecraft.stats.StatType<T> type, T value) {
        return getValue(type.get(value));
    }
}
