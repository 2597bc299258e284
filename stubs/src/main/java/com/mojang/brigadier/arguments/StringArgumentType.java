// Stand-in for Brigadier's StringArgumentType: only what Sanctuary calls.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
