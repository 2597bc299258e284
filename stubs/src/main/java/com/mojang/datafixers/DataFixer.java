// Stand-in for DataFixerUpper's DataFixer: the stand-in has no fixes, so data comes back as given.
package com.mojang.datafixers;

public interface DataFixer {
    <T> com.mojang.serialization.Dynamic<T> update(DSL.TypeReference type, com.mojang.serialization.Dynamic<T> input, int version, int newVersion);
}
