// Stand-in for Minecraft's RegistryFriendlyByteBuf: only what Sanctuary calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
