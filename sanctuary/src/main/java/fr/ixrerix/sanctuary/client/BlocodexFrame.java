/*
 * Base for the Blocodex pages: initFrame builds a header with the page title and a row of four
 * tabs, a Done footer, and the content bounds subclasses lay out into. A subclass calls initFrame
 * at the start of init, before it reads contentX, contentWidth, contentTop or contentBottom. A tab
 * opens another page with the same parent, and Done returns to the parent.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.progression.ProgressionService;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Shared page shell: a title header and a done footer around the content area. */
abstract class BlocodexFrame extends Screen {
    private static final String[] TABS = {"progress", "identity", "blocks", "history"};
    protected final Screen parent;
    protected int contentX, contentWidth, contentTop, contentBottom;
    private HeaderAndFooterLayout frame;

    protected BlocodexFrame(Screen parent) {
        super(ProgressionService.label("title"));
        this.parent = parent;
    }

    protected final void initFrame(String selected) {
        initFrame(selected, ProgressionService.label(selected));
    }

    protected final void initFrame(String selected, Component pageTitle) {
        // Width is capped at 720 and keeps a 12-pixel margin each side, so a 500-wide window gives
        // 476 with contentX 12.
        contentWidth = Math.min(720, width - 24);
        contentX = (width - contentWidth) / 2;
        frame = new HeaderAndFooterLayout(this, 24, 33);
        LinearLayout header = frame.addToHeader(LinearLayout.vertical().spacing(8));
        header.addChild(new StringWidget(pageTitle, font),
            settings -> settings.alignHorizontallyCenter());
        // One tab per Blocodex page under the title; the selected page's tab is disabled.
        LinearLayout tabs = header.addChild(LinearLayout.horizontal().spacing(4),
            settings -> settings.alignHorizontallyCenter());
        for (String tab : TABS) {
            Button button = tabs.addChild(Button.builder(ProgressionService.label(tab), b -> selectTab(tab))
                .width(Math.min(100, (contentWidth - 12) / TABS.length)).build());
            // The selected page's tab is disabled.
            button.active = !tab.equals(selected);
        }
        frame.addToFooter(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
            .width(Math.min(200, contentWidth)).build());
        frame.arrangeElements();
        frame.visitWidgets(this::addRenderableWidget);
        // The header and footer heights are known only after arrangeElements, and content keeps 6
        // pixels from each.
        contentTop = frame.getHeaderHeight() + 6;
        contentBottom = height - frame.getFooterHeight() - 6;
    }

    protected void selectTab(String target) {
        ProgressionClient.open(parent, target);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Separator lines below the header and above the footer.
        if (!showsFrameSeparators()) return;
        // Picks the in-world texture when a world is loaded.
        Identifier separator = minecraft.level == null
            ? Screen.HEADER_SEPARATOR : Screen.INWORLD_HEADER_SEPARATOR;
        // The 32-by-2 texture is stretched across the full width along the header's bottom edge.
        graphics.blit(RenderPipelines.GUI_TEXTURED, separator, 0, frame.getHeaderHeight(),
            0, 0, width, 2, 32, 2);
        separator = minecraft.level == null
            ? Screen.FOOTER_SEPARATOR : Screen.INWORLD_FOOTER_SEPARATOR;
        // Drawn at the footer's top edge.
        graphics.blit(RenderPipelines.GUI_TEXTURED, separator, 0,
            height - frame.getFooterHeight(), 0, 0, width, 2, 32, 2);
    }

    /** Called when new server state for the open page arrives; pages that show it rebuild. */
    public void accept() {
    }

    /** Subclasses may turn off the header and footer separator lines. */
    protected boolean showsFrameSeparators() {
        return true;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // A null parent never pauses; otherwise the parent's choice is kept.
        return parent != null && parent.isPauseScreen();
    }
}
