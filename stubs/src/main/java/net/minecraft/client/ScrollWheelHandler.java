// Stand-in for Minecraft's ScrollWheelHandler: only what Sanctuary calls.
package net.minecraft.client;

public class ScrollWheelHandler {
}
