// Stand-in for Minecraft's Screenshot: only what Sanctuary calls.
package net.minecraft.client;

public class Screenshot {
}
