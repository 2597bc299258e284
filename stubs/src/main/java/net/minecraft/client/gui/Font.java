// Stand-in for Minecraft's Font: only what Sanctuary calls.
package net.minecraft.client.gui;

public class Font {
}
