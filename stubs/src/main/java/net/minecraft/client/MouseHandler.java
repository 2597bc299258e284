// Stand-in for Minecraft's MouseHandler: only what Sanctuary calls.
package net.minecraft.client;

public class MouseHandler {
}
