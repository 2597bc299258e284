// Stand-in for Minecraft's AbstractWidget: only what Sanctuary calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import java.util.function.Consumer;

public abstract class AbstractWidget implements Renderable, net.minecraft.client.gui.components.events.GuiEventListener, net.minecraft.client.gui.layouts.LayoutElement, net.minecraft.client.gui.narration.NarratableEntry {
    public boolean active = true;

    public boolean visible = true;

    public abstract static class WithInactiveMessage extends AbstractWidget {
        protected WithInactiveMessage(int x, int y, int width, int height, Component message) {
            super(x, y, width, height, message);
        }
    }

    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    protected boolean isHovered;
    private boolean focused;
    private Tooltip tooltip;
    public AbstractWidget(int x, int y, int width, int height, Component message) { this.x = x; this.y = y; this.width = width; this.height = height; this.message = message; }
    @Override public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = isMouseOver(mouseX, mouseY);
        extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
    }
    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
    protected abstract void updateWidgetNarration(NarrationElementOutput output);
    protected void defaultButtonNarrationText(NarrationElementOutput output) { output.add(net.minecraft.client.gui.narration.NarratedElementType.TITLE, message); }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    /**
     * The tooltip is only stored and never shown here, whereas the game's widget shows it on
     * hover.
     */
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public void setX(int x) { this.x = x; }
    @Override public void setY(int y) { this.y = y; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    public int getRight() { return x + width; }
    public int getBottom() { return y + height; }
    public boolean isHovered() { return isHovered; }
    public boolean isHoveredOrFocused() { return isHovered || focused; }
    public boolean isActive() { return visible && active; }
    @Override public boolean isFocused() { return focused; }
    @Override public boolean isMouseOver(double mouseX, double mouseY) { return isActive() && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height; }
    protected boolean isValidClickButton(MouseButtonInfo button) { return button.button() == 0; }
    protected boolean clicked(double mouseX, double mouseY) { return isActive() && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height; }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isActive() || !isValidClickButton(event.buttonInfo()) || !clicked(event.x(), event.y())) return false;
        // No click sound plays here, whereas the game's widget plays one before calling onClick.
        onClick(event, doubleClick);
        return true;
    }
    @Override public boolean mouseReleased(MouseButtonEvent event) { if (isValidClickButton(event.buttonInfo())) { onRelease(event); return true; } return false; }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { if (isValidClickButton(event.buttonInfo())) { onDrag(event, dx, dy); return true; } return false; }
    public void onClick(MouseButtonEvent event, boolean doubleClick) { }
    public void onRelease(MouseButtonEvent event) { }
    protected void onDrag(MouseButtonEvent event, double dx, double dy) { }
    @Override public void visitWidgets(Consumer<AbstractWidget> visitor) { visitor.accept(this); }
}
