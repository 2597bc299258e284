// Stand-in for Minecraft's Permissions: only what Sanctuary calls.
package net.minecraft.server.permissions;

public class Permissions {
}
