// Stand-in for Minecraft's MultiLineTextWidget: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class MultiLineTextWidget {
}
