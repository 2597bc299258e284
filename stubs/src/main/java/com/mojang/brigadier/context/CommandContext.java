// Stand-in for Brigadier's CommandContext: only what Sanctuary calls.
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
