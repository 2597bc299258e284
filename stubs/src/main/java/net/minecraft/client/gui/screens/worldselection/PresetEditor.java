// Stand-in for Minecraft's PresetEditor: only what Sanctuary calls.
package net.minecraft.client.gui.screens.worldselection;

@FunctionalInterface
public interface PresetEditor {
    net.minecraft.client.gui.screens.Screen createEditScreen(CreateWorldScreen parent, WorldCreationContext context);
}
