// Stand-in helper for the NBT kinds Sanctuary stores but never names (short, float, double, byte/int/long arrays).
package net.minecraft.nbt;

import java.util.Arrays;

record ValueTag(byte getId, Object value) implements NumericTag {
    @Override
    public Tag copy() {
        return switch (value) {
            case byte[] a -> new ValueTag(getId, a.clone());
            case int[] a -> new ValueTag(getId, a.clone());
            case long[] a -> new ValueTag(getId, a.clone());
            default -> this;
        };
    }

    @Override
    public Number box() {
        // Arrays box to zero in this stub, whereas Minecraft's array tags are not numeric tags at
        // all.
        return value instanceof Number n ? n : 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag v && v.getId == getId && Arrays.deepEquals(new Object[]{value}, new Object[]{v.value});
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[]{value}) * 31 + getId;
    }

    @Override
    public String toString() {
        return switch (value) {
            case byte[] a -> Arrays.toString(a);
            case int[] a -> Arrays.toString(a);
            case long[] a -> Arrays.toString(a);
            default -> String.valueOf(value);
        };
    }
}
