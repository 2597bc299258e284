// Stand-in for Minecraft's Rect2i: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class Rect2i {
}
