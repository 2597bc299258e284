// Stand-in for Minecraft's StructureBlockEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class StructureBlockEditScreen {
}
