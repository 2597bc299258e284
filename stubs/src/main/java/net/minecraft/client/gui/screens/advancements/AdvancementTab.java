// Stand-in for Minecraft's AdvancementTab: only what Sanctuary calls.
package net.minecraft.client.gui.screens.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

public class AdvancementTab {
    protected java.util.Map<net.minecraft.advancements.AdvancementHolder, net.minecraft.client.gui.screens.advancements.AdvancementWidget> widgets;

    protected double scrollX;

    protected double scrollY;
    private final ClientAdvancements.AdvancementNode root;
    private AdvancementTab(ClientAdvancements.AdvancementNode root) { this.root = root; widgets = new LinkedHashMap<>(); widgets.put(root.holder(), new AdvancementWidget(root.holder())); }
    /** A tab for a root advancement; null when the root has no display. */
    public static AdvancementTab create(Minecraft minecraft, AdvancementsScreen screen, int index, ClientAdvancements.AdvancementNode root) { return root.holder().value().display().isEmpty() ? null : new AdvancementTab(root); }
    public void addAdvancement(ClientAdvancements.AdvancementNode node) { if (node.holder().value().display().isPresent()) widgets.put(node.holder(), new AdvancementWidget(node.holder())); }
    public AdvancementHolder getRootAdvancement() { return root.holder(); }
    public Component getTitle() { return root.holder().value().display().map(d -> d.title()).orElse(Component.empty()); }
    public AdvancementWidget getWidget(AdvancementHolder holder) { return widgets.get(holder); }
    public void copyPosition(AdvancementTab other) { scrollX = other.scrollX; scrollY = other.scrollY; }
    /**
     * Adds without clamping in this stub; Minecraft keeps the scroll within the tree's bounds.
     */
    public void scroll(double dx, double dy) { scrollX += dx; scrollY += dy; }
    /**
     * Draws nothing in this stub, unlike Minecraft, which draws the tab's background and
     * advancement tree.
     */
    public void extractContents(GuiGraphicsExtractor graphics, int x, int y) { }
}
