// Stand-in for Minecraft's StringWidget: only what Sanctuary calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Font;

public class StringWidget extends AbstractWidget {
    public enum TextOverflow { CLAMPED, SCROLLING }
    private final Font font;
    private int color = 0xFFFFFFFF;
    public StringWidget(Component message, Font font) { this(font.width(message), font.lineHeight, message, font); }
    public StringWidget(int width, int height, Component message, Font font) { this(0, 0, width, height, message, font); }
    public StringWidget(int x, int y, int width, int height, Component message, Font font) { super(x, y, width, height, message); this.font = font; this.active = false; }
    public StringWidget setMaxWidth(int width) { this.width = Math.min(this.width, width); return this; }
    /**
     * The overflow mode is ignored here; in Minecraft, SCROLLING makes text too wide for the
     * widget scroll.
     */
    public StringWidget setMaxWidth(int width, TextOverflow overflow) { return setMaxWidth(width); }
    /**
     * Draws the whole message even after setMaxWidth narrowed the widget; this stub does no
     * clipping or scrolling.
     */
    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { graphics.text(font, getMessage(), getX(), getY(), color); }
    @Override protected void updateWidgetNarration(NarrationElementOutput output) { }
}
