// Stand-in for Minecraft's Screen: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.Component;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.Minecraft;
import java.util.List;
import java.util.ArrayList;

public abstract class Screen extends net.minecraft.client.gui.components.events.AbstractContainerEventHandler implements net.minecraft.client.gui.components.Renderable {
    public static final Identifier HEADER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/header_separator.png");
    public static final Identifier FOOTER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/footer_separator.png");
    public static final Identifier INWORLD_HEADER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/inworld_header_separator.png");
    public static final Identifier INWORLD_FOOTER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/inworld_footer_separator.png");
    protected final Component title;
    protected Minecraft minecraft = Minecraft.getInstance();
    protected Font font = minecraft.font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    protected final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener initialFocus;
    protected Screen(Component title) { this.title = title; }
    /** Sizes the screen and builds its widgets, as the host does when a screen opens. */
    public void init(int width, int height) { this.width = width; this.height = height; this.minecraft = Minecraft.getInstance(); this.font = minecraft.font; clearWidgets(); init(); }
    protected void init() { }
    public void resize(int width, int height) { init(width, height); }
    protected void rebuildWidgets() { clearWidgets(); init(); }
    protected void repositionElements() { rebuildWidgets(); }
    public void tick() { }
    public void removed() { }
    public void onClose() { minecraft.gui.setScreen(null); }
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { extractBackground(graphics, mouseX, mouseY, partialTick); for (Renderable r : List.copyOf(renderables)) r.extractRenderState(graphics, mouseX, mouseY, partialTick); }
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    /**
     * Only Escape is handled before passing the key to the focused listener; Minecraft's screen
     * also moves focus on Tab and the arrow keys.
     */
    @Override public boolean keyPressed(KeyEvent event) { if (event.isEscape() && shouldCloseOnEsc()) { onClose(); return true; } return getFocused() != null && getFocused().keyPressed(event); }
    @Override public List<? extends GuiEventListener> children() { return children; }
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) { renderables.add(widget); children.add(widget); return widget; }
    protected void removeWidget(GuiEventListener widget) { children.remove(widget); if (widget instanceof Renderable r) renderables.remove(r); }
    protected void clearWidgets() { children.clear(); renderables.clear(); }
    protected void setInitialFocus(GuiEventListener listener) { initialFocus = listener; setFocused(listener); }

    /**
     * Draws nothing in this stub, unlike Minecraft, which fills the screen with a translucent
     * gradient.
     */
    public void extractTransparentBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics) {
    }
    /**
     * Gives only the hover name here; Minecraft returns the item's full tooltip lines, such as
     * lore and enchantments.
     */
    public static java.util.List<net.minecraft.network.chat.Component> getTooltipFromItem(net.minecraft.client.Minecraft minecraft, net.minecraft.world.item.ItemStack stack) { return java.util.List.of(stack.getHoverName()); }
}
