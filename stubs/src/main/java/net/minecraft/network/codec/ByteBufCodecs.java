// Stand-in for Minecraft's ByteBufCodecs: only what Sanctuary calls.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
