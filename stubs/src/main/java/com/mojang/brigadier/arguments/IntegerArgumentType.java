// Stand-in for Brigadier's IntegerArgumentType: only what Sanctuary calls.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
