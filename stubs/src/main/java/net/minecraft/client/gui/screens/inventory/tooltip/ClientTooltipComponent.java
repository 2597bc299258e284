// Stand-in for Minecraft's ClientTooltipComponent: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

public interface ClientTooltipComponent {
}
