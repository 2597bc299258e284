// Stand-in for Minecraft's AdvancementsScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.advancements;

public class AdvancementsScreen {
}
