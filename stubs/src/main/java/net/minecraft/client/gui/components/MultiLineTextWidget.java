// Stand-in for Minecraft's MultiLineTextWidget: only what Sanctuary calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Font;

public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;
    private int color = 0xFFFFFFFF;
    private boolean centered;
    public MultiLineTextWidget(Component message, Font font) { this(0, 0, message, font); }
    public MultiLineTextWidget(int x, int y, Component message, Font font) { super(x, y, font.width(message), font.lineHeight, message); this.font = font; this.active = false; }
    public MultiLineTextWidget setMaxWidth(int maxWidth) { this.maxWidth = maxWidth; this.width = Math.min(font.width(getMessage()), maxWidth); this.height = font.wordWrapHeight(getMessage(), maxWidth); return this; }
    /**
     * Ignores the row limit, whereas the game's widget clips text to that many rows.
     */
    public MultiLineTextWidget setMaxRows(int rows) { return this; }
    public MultiLineTextWidget setCentered(boolean centered) { this.centered = centered; return this; }
    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { graphics.textWithWordWrap(font, getMessage(), getX(), getY(), maxWidth, color); }
    @Override protected void updateWidgetNarration(NarrationElementOutput output) { }
}
