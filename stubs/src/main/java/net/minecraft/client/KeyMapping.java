// Stand-in for Minecraft's KeyMapping: only what Sanctuary calls.
package net.minecraft.client;

public class KeyMapping {
}
