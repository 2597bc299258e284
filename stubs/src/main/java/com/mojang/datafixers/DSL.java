// Stand-in for DataFixerUpper's DSL: only what Sanctuary calls.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
