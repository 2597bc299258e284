// Stand-in for the host's InputWithModifiers: only what Sanctuary calls.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();
    default boolean hasShiftDown() { return (modifiers() & 1) != 0; }
}
