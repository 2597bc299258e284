// Stand-in for Minecraft's ImageWidget: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class ImageWidget {
}
