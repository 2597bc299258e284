// Stand-in for Minecraft's WorldCreationContext: only what Sanctuary calls.
package net.minecraft.client.gui.screens.worldselection;

public class WorldCreationContext {
}
