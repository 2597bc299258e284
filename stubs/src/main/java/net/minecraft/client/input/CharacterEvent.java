// Stand-in for the host's CharacterEvent: only what Sanctuary calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
