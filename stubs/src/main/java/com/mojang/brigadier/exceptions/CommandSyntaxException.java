// Stand-in for Brigadier's CommandSyntaxException: only what Sanctuary calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
