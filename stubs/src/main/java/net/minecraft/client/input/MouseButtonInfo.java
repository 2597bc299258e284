// Stand-in for Minecraft's MouseButtonInfo: only what Sanctuary calls.
package net.minecraft.client.input;

public class MouseButtonInfo {
}
