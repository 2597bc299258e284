// Stand-in for Minecraft's DebugScreenEntries: only what Sanctuary calls.
package net.minecraft.client.gui.components.debug;

public class DebugScreenEntries {
}
