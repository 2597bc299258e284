// Stand-in for Brigadier's StringReader: only what Sanctuary calls.
package com.mojang.brigadier;

public class StringReader {
}
