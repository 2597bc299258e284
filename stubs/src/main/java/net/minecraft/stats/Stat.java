// Stand-in for Minecraft's Stat: only what Sanctuary calls.
package net.minecraft.stats;

/**
 * Stats compare by type and value in this stub, and format always prints the plain integer instead
 * of using a distance or time formatter as the game does.
 */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() { return type; }

    public T getValue() { return value; }

    public String format(int value) { return Integer.toString(value); }

    @Override public boolean equals(Object other) {
        return other instanceof Stat<?> stat && stat.type == type && java.util.Objects.equals(stat.value, value);
    }

    @Override public int hashCode() { return 31 * type.hashCode() + java.util.Objects.hashCode(value); }
}
