// Stand-in for Minecraft's Button: only what Sanctuary calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import java.util.function.Supplier;

public class Button extends AbstractButton {
    public static final int DEFAULT_WIDTH = 150;
    public static final int DEFAULT_HEIGHT = 20;
    public interface OnPress { void onPress(Button button); }
    public interface CreateNarration { MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration); }
    protected final OnPress onPress;
    private java.util.function.BooleanSupplier highlighted = () -> false;
    /**
     * The narration argument is ignored here, whereas the game's button keeps it to build its
     * narration.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) { super(x, y, width, height, message); this.onPress = onPress; }
    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }
    @Override public void onPress(net.minecraft.client.input.InputWithModifiers input) { onPress.onPress(this); }
    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { extractContents(graphics, mouseX, mouseY, partialTick); }
    /**
     * Draws nothing here, whereas the game's button draws its sprite and label.
     */
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
    public void setOverrideRenderHighlightedSprite(java.util.function.BooleanSupplier highlighted) { this.highlighted = highlighted; }
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x, y, width = DEFAULT_WIDTH, height = DEFAULT_HEIGHT;
        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder width(int width) { this.width = width; return this; }
        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder bounds(int x, int y, int width, int height) { return pos(x, y).size(width, height); }
        public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }
        public Button build() { Button button = new Plain(x, y, width, height, message, onPress, null); button.setTooltip(tooltip); return button; }
    }
    /** A plain button with the default look. */
    public static class Plain extends Button {
        protected Plain(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) { super(x, y, width, height, message, onPress, narration); }
    }
}
