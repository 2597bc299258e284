// Stand-in for Brigadier's SimpleCommandExceptionType: only what Sanctuary calls.
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType {
}
