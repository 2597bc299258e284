/*
 * Embeds the vanilla advancement tree view in a fixed-height widget, one tab at a time, scaled
 * down to fit the widget's width. Tabs are built from the client's advancement tree through a
 * throwaway AdvancementsScreen, and they are rebuilt whenever the tree's node count changes. A
 * mixin accessor exposes each tab's node widgets and scroll offsets for hit-testing. Clicks on the
 * title row cycle tabs, and dragging or the wheel scrolls the tree. A right click without dragging
 * on a trackable node toggles its tracking through NotificationClient. copyPosition carries the
 * selected tab and scroll positions over when the widget is recreated.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.mixin.client.NotificationAdvancementTabAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

final class InlineAdvancements extends AbstractWidget {
    private final List<AdvancementTab> tabs = new ArrayList<>();
    /**
     * May grow or shrink without bound; tab() wraps it with floorMod, so -1 selects the last tab.
     */
    private int selected;
    /**
     * The size of the tree when tabs were last built; each frame compares it with the current size
     * to trigger a rebuild.
     */
    private int nodeCount;
    /**
     * The advancement under the pointer at press time, compared on release so that the toggle
     * needs press and release on the same node.
     */
    private AdvancementHolder pressed;
    /**
     * The total of |dx| + |dy| moved since the press, used to tell a click from a drag.
     */
    private double dragged;

    InlineAdvancements(final int width) {
        super(0, 0, width, 155, Component.translatable("gui.advancements"));
        rebuildTree();
    }

    void copyPosition(final InlineAdvancements previous) {
        if (previous == null) return;
        selected = previous.selected;
        // Tabs are matched by root advancement, so scroll carries over only for roots present in
        // both widgets.
        for (final var tab : tabs) for (final var old : previous.tabs) {
            if (tab.getRootAdvancement().equals(old.getRootAdvancement())) tab.copyPosition(old);
        }
    }

    private void rebuildTree() {
        // The old tabs are kept until the new ones are built so their scroll positions can be
        // copied onto the matching roots.
        final var old = new ArrayList<>(tabs);
        tabs.clear();
        final var client = Minecraft.getInstance();
        final var advancements = client.player.connection.getAdvancements();
        nodeCount = advancements.tree().nodes().size();
        final var owner = new AdvancementsScreen(advancements);
        owner.width = client.getWindow().getGuiScaledWidth();
        for (final var root : advancements.tree().roots()) {
            final var tab = AdvancementTab.create(client, owner, 0, root);
            // Roots for which create gives null get no tab.
            if (tab == null) continue;
            // Each task is added only to the tab whose root it belongs to.
            for (final var node : advancements.tree().tasks()) if (node.root().equals(root)) tab.addAdvancement(node);
            for (final var prior : old) if (prior.getRootAdvancement().equals(tab.getRootAdvancement())) tab.copyPosition(prior);
            tabs.add(tab);
        }
    }

    /**
     * Shrinks the 234-wide tree to fit inside the width minus 4, never enlarging it. Example:
     * width 200 gives 196/234 ≈ 0.838, so the tree is 196 px wide and treeX centres it 2 px in.
     */
    private float scale() { return Math.min(1.0F, (this.width - 4) / 234.0F); }
    private int treeX() { return getX() + (this.width - Math.round(234.0F * scale())) / 2; }
    /**
     * The 27 px offset leaves room for the heading at the top and the tab title row at +14.
     */
    private int treeY() { return getY() + 27; }
    private AdvancementTab tab() { return tabs.isEmpty() ? null : tabs.get(Math.floorMod(selected, tabs.size())); }

    private AdvancementHolder hit(final double mouseX, final double mouseY) {
        final var tab = tab();
        if (tab == null) return null;
        // Undoes the translate and scale applied when drawing, giving coordinates in the unscaled
        // 234x113 tree viewport.
        final var x = (int) ((mouseX - treeX()) / scale());
        final var y = (int) ((mouseY - treeY()) / scale());
        if (x < 0 || x >= 234 || y < 0 || y >= 113) return null;
        final var access = (NotificationAdvancementTabAccess) tab;
        for (final var widget : access.sanctuary$widgets().values()) {
            // Scroll offsets are floored to ints to match the widgets' integer hit test.
            if (widget.isMouseOver((int) Math.floor(access.sanctuary$scrollX()), (int) Math.floor(access.sanctuary$scrollY()), x, y)) return widget.getAdvancement();
        }
        return null;
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        final var client = Minecraft.getInstance();
        if (nodeCount != client.player.connection.getAdvancements().tree().nodes().size()) rebuildTree();
        graphics.text(client.font, getMessage(), getX(), getY(), 0xffa9d7a0);
        final var tab = tab();
        if (tab == null) {
            graphics.text(client.font, Component.translatable("advancements.empty"), getX(), getY() + 30, 0xffcccccc);
            return;
        }
        // These arrows are only drawn; onClick treats the left and right halves of the title row
        // as previous and next.
        graphics.text(client.font, "‹", getX() + 2, getY() + 14, 0xffffff55);
        graphics.text(client.font, "›", getRight() - 8, getY() + 14, 0xffffff55);
        graphics.centeredText(client.font, tab.getTitle(), getX() + this.width / 2, getY() + 14, -1);
        final var advancements = client.player.connection.getAdvancements();
        // Pushes the latest progress into the tab's widgets every frame so the drawn icons reflect
        // it.
        for (final var entry : advancements.progress().entrySet()) {
            final var widget = tab.getWidget(entry.getKey());
            if (widget != null) widget.setProgress(entry.getValue());
        }
        // The push/pop confines the translate and scale to the tree, so the tooltip and later
        // drawing use plain screen coordinates.
        graphics.pose().pushMatrix();
        graphics.pose().translate(treeX(), treeY());
        graphics.pose().scale(scale(), scale());
        tab.extractContents(graphics, 0, 0);
        graphics.pose().popMatrix();
        final var hovered = hit(mouseX, mouseY);
        if (hovered != null && isHovered()) {
            final var display = hovered.value().display().orElseThrow();
            final var progress = advancements.progress().get(hovered);
            final var lines = new ArrayList<Component>();
            lines.add(display.title());
            lines.add(display.description());
            if (progress != null && progress.getProgressText() != null) lines.add(progress.getProgressText());
            // The pin or unpin hint appears only for advancements NotificationClient can track,
            // and its wording follows the current pinned state.
            if (NotificationClient.canTrack(hovered)) lines.add(NotificationClient.label(NotificationClient.isPinned(hovered.id()) ? "unpin_hint" : "pin_hint"));
            graphics.setTooltipForNextFrame(client.font, lines, Optional.empty(), mouseX, mouseY);
        }
    }

    @Override
    protected boolean isValidClickButton(final MouseButtonInfo button) {
        // Both left and right buttons are accepted; only right clicks toggle tracking on release.
        return button.button() == 0 || button.button() == 1;
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        // Clicks in the band from 10 px below the top down to the tree switch tabs. Example: on a
        // 200-wide widget, x = getX() + 50 selects the previous tab.
        if (event.y() < treeY() && event.y() >= getY() + 10) {
            selected += event.x() < getX() + this.width / 2 ? -1 : 1;
            return;
        }
        pressed = hit(event.x(), event.y());
        dragged = 0;
    }

    @Override
    protected void onDrag(final MouseButtonEvent event, final double dx, final double dy) {
        dragged += Math.abs(dx) + Math.abs(dy);
        // Dividing by the scale keeps the tree moving with the pointer when it is drawn smaller.
        if (tab() != null) tab().scroll(dx / scale(), dy / scale());
    }

    @Override
    public void onRelease(final MouseButtonEvent event) {
        // Toggles only when the right button moved less than 3 px in total and is released over
        // the same node that was pressed.
        if (event.button() == 1 && dragged < 3.0 && pressed != null && pressed.equals(hit(event.x(), event.y()))) {
            NotificationClient.toggleTracking(pressed);
        }
        pressed = null;
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double horizontal, final double vertical) {
        if (!isMouseOver(mouseX, mouseY) || tab() == null) return false;
        // Each wheel notch scrolls 12 units.
        tab().scroll(horizontal * 12, vertical * 12);
        return true;
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput narration) {
        defaultButtonNarrationText(narration);
    }
}
