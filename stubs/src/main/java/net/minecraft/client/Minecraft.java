// Stand-in for Minecraft's Minecraft: only what Sanctuary calls.
package net.minecraft.client;

public class Minecraft {
}
