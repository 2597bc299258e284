// Stand-in for the host's TextInputManager: only what Sanctuary calls.
package net.minecraft.client.input;

public class TextInputManager {
    public void stopTextInput(Object owner) { }
}
