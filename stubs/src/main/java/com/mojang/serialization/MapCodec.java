// Stand-in for DataFixerUpper's MapCodec: only what Sanctuary calls.
package com.mojang.serialization;

public class MapCodec<T> {
}
