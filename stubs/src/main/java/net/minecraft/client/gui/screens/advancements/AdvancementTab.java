// Stand-in for Minecraft's AdvancementTab: only what Sanctuary calls.
package net.minecraft.client.gui.screens.advancements;

public class AdvancementTab {
}
