// Stand-in for Minecraft's Style: only what Sanctuary calls.
package net.minecraft.network.chat;

public class Style {
}
