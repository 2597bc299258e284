// Stand-in for Minecraft's Permission: a named permission that a source may hold.
package net.minecraft.server.permissions;

public record Permission(String name, int level) {
}
