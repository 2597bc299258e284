// Stand-in for Minecraft's NumericTag: a tag holding a number.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();

    default int intValue() {
        return box().intValue();
    }

    default long longValue() {
        return box().longValue();
    }

    default byte byteValue() {
        return box().byteValue();
    }

    default short shortValue() {
        return box().shortValue();
    }

    default float floatValue() {
        return box().floatValue();
    }

    default double doubleValue() {
        return box().doubleValue();
    }
}
