// Stand-in for Minecraft's DebugScreenOverlay: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
}
