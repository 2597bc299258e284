// Stand-in for Minecraft's FriendlyByteBuf: only what Sanctuary calls.
package net.minecraft.network;

public class FriendlyByteBuf {
}
