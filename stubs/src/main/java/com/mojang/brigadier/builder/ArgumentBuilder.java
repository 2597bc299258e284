// Stand-in for Brigadier's ArgumentBuilder: only what Sanctuary calls.
package com.mojang.brigadier.builder;

public class ArgumentBuilder<T, U> {
}
