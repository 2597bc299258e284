// Stand-in for Minecraft's StreamCodec: only what Sanctuary calls.
package net.minecraft.network.codec;

public class StreamCodec<T, U> {
}
