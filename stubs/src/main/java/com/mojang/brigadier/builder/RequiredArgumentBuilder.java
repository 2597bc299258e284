// Stand-in for Brigadier's RequiredArgumentBuilder: only what Sanctuary calls.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<T, U> {
}
