// Stand-in for DataFixerUpper's Codec: only what Sanctuary calls.
package com.mojang.serialization;

public class Codec<T> {
}
