// Stand-in for Minecraft's Packet: only what Sanctuary calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
