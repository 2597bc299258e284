// Stand-in for DataFixerUpper's Pair: only what Sanctuary calls.
package com.mojang.datafixers.util;

public class Pair<T, U> {
}
