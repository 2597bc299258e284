// Stand-in for Minecraft's MouseButtonEvent: only what Sanctuary calls.
package net.minecraft.client.input;

public class MouseButtonEvent {
}
