// Stand-in for Minecraft's ChatFormatting: only what Sanctuary calls.
package net.minecraft;

public class ChatFormatting {
}
