// Stand-in for Minecraft's FormattedText: only what Sanctuary calls.
package net.minecraft.network.chat;

public class FormattedText {
}
