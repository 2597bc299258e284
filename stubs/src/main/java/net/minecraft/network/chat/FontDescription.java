// Stand-in for Minecraft's FontDescription: only what Sanctuary calls.
package net.minecraft.network.chat;

public class FontDescription {
}
