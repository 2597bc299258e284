// Stand-in for Minecraft's SharedSuggestionProvider: only what Sanctuary calls.
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
