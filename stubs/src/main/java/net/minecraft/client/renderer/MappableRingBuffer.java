// Stand-in for Minecraft's MappableRingBuffer: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class MappableRingBuffer {
}
