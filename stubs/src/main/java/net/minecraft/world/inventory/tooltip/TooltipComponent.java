// Stand-in for Minecraft's TooltipComponent: only what Sanctuary calls.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
