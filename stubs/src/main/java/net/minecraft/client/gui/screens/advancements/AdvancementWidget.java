// Stand-in for Minecraft's AdvancementWidget: only what Sanctuary calls.
package net.minecraft.client.gui.screens.advancements;

public class AdvancementWidget {
}
