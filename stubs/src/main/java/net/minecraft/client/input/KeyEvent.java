// Stand-in for Minecraft's KeyEvent: only what Sanctuary calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
    /**
     * Compares with 41 here; Minecraft compares with GLFW's escape key code, 256.
     */
    public boolean isEscape() { return key == 41; }
}
