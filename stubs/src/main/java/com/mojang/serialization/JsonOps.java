// Stand-in for DataFixerUpper's JsonOps: only what Sanctuary calls.
package com.mojang.serialization;

public class JsonOps {
}
