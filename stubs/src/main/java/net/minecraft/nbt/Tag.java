// Stand-in for Minecraft's Tag: a stored NBT value (compound, list, number, string, array).
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    byte getId();

    Tag copy();

    default Optional<CompoundTag> asCompound() {
        return this instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    default Optional<ListTag> asList() {
        return this instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    default Optional<String> asString() {
        return this instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    default Optional<Number> asNumber() {
        // Array tags are numeric in this stub and give 0 here; Minecraft's array tags are not
        // numeric, so they give empty.
        return this instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty();
    }

    default Optional<Integer> asInt() {
        return asNumber().map(Number::intValue);
    }

    default Optional<Long> asLong() {
        return asNumber().map(Number::longValue);
    }

    default Optional<Byte> asByte() {
        return asNumber().map(Number::byteValue);
    }

    default Optional<Boolean> asBoolean() {
        return asByte().map(b -> b != 0);
    }
}
