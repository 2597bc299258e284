// Stand-in for Minecraft's MouseButtonInfo: only what Sanctuary calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
}
