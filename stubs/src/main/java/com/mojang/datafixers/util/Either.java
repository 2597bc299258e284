// Stand-in for DataFixerUpper's Either: only what Sanctuary calls.
package com.mojang.datafixers.util;

public class Either {
}
