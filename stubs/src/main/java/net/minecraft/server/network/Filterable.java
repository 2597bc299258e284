// Stand-in for Minecraft's Filterable: only what Sanctuary calls.
package net.minecraft.server.network;

public class Filterable<T> {
}
