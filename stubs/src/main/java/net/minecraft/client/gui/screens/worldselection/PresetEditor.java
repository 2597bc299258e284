// Stand-in for Minecraft's PresetEditor: only what Sanctuary calls.
package net.minecraft.client.gui.screens.worldselection;

public class PresetEditor {
}
