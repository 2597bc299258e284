// Stand-in for Minecraft's KeyEvent: only what Sanctuary calls.
package net.minecraft.client.input;

public class KeyEvent {
}
