// Stand-in for DataFixerUpper's Dynamic: only what Sanctuary calls.
package com.mojang.serialization;

public class Dynamic<T> {
}
