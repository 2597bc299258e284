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
}
