// Stand-in for DataFixerUpper's DataResult: only what Sanctuary calls.
package com.mojang.serialization;

public class DataResult {
}
