// Stand-in for Minecraft's IdentifierArgument: only what Sanctuary calls.
package net.minecraft.commands.arguments;

public class IdentifierArgument {
}
