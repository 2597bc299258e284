// Stand-in for DataFixerUpper's DynamicOps: names a serialized form (JSON, NBT).
package com.mojang.serialization;

public interface DynamicOps<T> {
    T empty();
}
