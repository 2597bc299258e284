// Stand-in for Minecraft's IoSupplier: only what Sanctuary calls.
package net.minecraft.server.packs.resources;

public class IoSupplier<T> {
}
