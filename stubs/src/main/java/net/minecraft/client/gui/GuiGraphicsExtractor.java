// Stand-in for Minecraft's GuiGraphicsExtractor: only what Sanctuary calls.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
