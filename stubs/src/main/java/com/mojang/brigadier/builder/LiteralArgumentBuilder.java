// Stand-in for Brigadier's LiteralArgumentBuilder: only what Sanctuary calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
