// Stand-in for Minecraft's ClientTooltipComponent: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface ClientTooltipComponent {
    int getHeight(Font font);
    int getWidth(Font font);
    default boolean showTooltipWithItemInHand() { return false; }
    default void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) { }
    default void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor graphics) { }
    /** Wraps a tooltip image from an item; none of the host's images are known here. */
    static ClientTooltipComponent create(net.minecraft.world.inventory.tooltip.TooltipComponent data) { throw new IllegalArgumentException("Unknown TooltipComponent"); }
}
