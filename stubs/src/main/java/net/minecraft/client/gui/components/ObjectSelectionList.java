// Stand-in for Minecraft's ObjectSelectionList: only what Sanctuary calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractScrollArea {
    /** One row of the list. */
    public abstract static class Entry<E extends Entry<E>> implements net.minecraft.client.gui.components.events.GuiEventListener {
        private int x, y, width, height;
        private boolean focused;
        public abstract Component getNarration();
        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);
        public int getContentX() { return x; }
        public int getContentY() { return y; }
        public int getContentWidth() { return width; }
        void place(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; }
        @Override public boolean isFocused() { return focused; }
    }
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private E selected;
    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) { super(0, y, width, height, CommonComponents.EMPTY); this.minecraft = minecraft; this.itemHeight = itemHeight; }
    public int getRowWidth() { return 220; }
    public int getRowLeft() { return getX() + width / 2 - getRowWidth() / 2; }
    public int getRowTop(int index) { return getY() + 4 + index * itemHeight - (int) scrollAmount(); }
    public E getSelected() { return selected; }
    public void setSelected(E entry) { selected = entry; }
    /**
     * Each entry's place is fixed when added, so later scrolling does not move it, unlike the
     * game's list.
     */
    protected int addEntry(E entry) { children.add(entry); entry.place(getRowLeft(), getRowTop(children.size() - 1), getRowWidth(), itemHeight - 4); return children.size() - 1; }
    protected void clearEntries() { children.clear(); selected = null; }
    public void replaceEntries(Collection<E> entries) { clearEntries(); entries.forEach(this::addEntry); }
    @Override protected int contentHeight() { return children.size() * itemHeight + 4; }
    /**
     * Every entry is drawn with hovered false and no clipping, whereas the game's list skips rows
     * out of view.
     */
    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { for (E entry : children) entry.extractContent(graphics, mouseX, mouseY, false, partialTick); }
    @Override protected void updateWidgetNarration(NarrationElementOutput output) { }
    protected boolean centerListVertically = true;
}
