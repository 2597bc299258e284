/*
 * Client-side chest screen for a multiblock menu. It places a search box, a search button, page
 * arrows and, for furnace views, three section buttons in a column right of the chest. Every
 * control goes through change, which sends a Change packet only while the cursor holds nothing.
 * The screen reads the menu's View back to enable buttons each tick, draw page, heat and progress
 * labels, and shade empty display slots. register installs the screen factory and a tooltip line
 * for the wrench item.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.multiblock.MultiblockMenu;
import fr.ixrerix.sanctuary.multiblock.Multiblocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Chest screen that adds the multiblock controls beside the chest layout. */
public final class MultiblockScreen extends ContainerScreen {
    private EditBox search;
    private Button previous;
    private Button next;
    private Button apply;
    /**
     * Carries leftover fractional wheel movement between scroll events, so small trackpad deltas
     * add up to whole page turns.
     */
    private double wheel;
    private final List<Button> sections = new ArrayList<>();
    public MultiblockScreen(MultiblockMenu menu, Inventory inv, Component title) { super(menu, inv, title); }
    private MultiblockMenu machine() { return (MultiblockMenu) menu; }
    /**
     * The query is read from the box at send time, so the arrow and section buttons also send any
     * text typed but not yet applied.
     */
    private void change(int page, int section) {
        if (menu.getCarried().isEmpty()) ClientPlayNetworking.send(new MultiblockMenu.Change(menu.containerId, page, search.getValue(), section, localizedItems(search.getValue())));
    }
    /**
     * Matches the trimmed, lower-cased query against each item's default-stack display name in the
     * client's language. The result is at most 4096 registry ids, in registry order. A blank query
     * such as "  " yields an empty array.
     */
    static int[] localizedItems(String query) {
        String needle = query.strip().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return new int[0];
        DefaultedRegistry<Item> items = BuiltInRegistries.ITEM;
        return items.stream().filter(item -> new ItemStack(item).getHoverName().getString().toLowerCase(Locale.ROOT).contains(needle)).limit(4096L).mapToInt(items::getId).toArray();
    }
    @Override
    protected void init() {
        super.init();
        sections.clear();
        MultiblockMenu.View v = machine().view;
        // The column starts 4 px right of the chest, and its width is clamped to 64..112. For
        // example, with screen width 400 and x 300, 400-300-4 = 96 is used as is.
        int x = leftPos + imageWidth + 4, w = Math.max(64, Math.min(112, width - x - 4));
        search = addRenderableWidget(new EditBox(font, x, topPos, w, 18, Multiblocks.text("search")));
        search.setMaxLength(64);
        search.setValue(v.query());
        search.setHint(Multiblocks.text("search"));
        // Searching always restarts at page 0.
        apply = addRenderableWidget(Button.builder(Multiblocks.text("search"), b -> change(0, v.section())).bounds(x, topPos + 20, w, 20).build());
        previous = addRenderableWidget(Button.builder(Component.literal("<"), b -> change(v.page() - 1, v.section())).bounds(x, topPos + 44, w / 2 - 1, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal(">"), b -> change(v.page() + 1, v.section())).bounds(x + w / 2 + 1, topPos + 44, w / 2 - 1, 20).build());
        // Section indices 0, 1 and 2 map to inputs, fuel and outputs, and choosing one jumps to
        // page 0.
        if (v.furnace()) for (int n = 0; n < 3; n++) {
            int section = n; Button b = addRenderableWidget(Button.builder(Multiblocks.text(new String[] { "inputs", "fuel", "outputs" }[n]), button -> change(0, section)).bounds(x, topPos + 84 + n * 22, w, 20).build());
            sections.add(b);
        }
        controls();
    }
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Before init has made the search box, the scroll area ends at the chest's right edge.
        int right = search == null ? leftPos + imageWidth : search.getRight();
        // Outside the chest-and-controls area, with no vertical movement, or while carrying a
        // stack, scrolling is handled normally.
        if (vertical == 0 || x < leftPos || x > right || y < topPos || y > topPos + imageHeight || !menu.getCarried().isEmpty()) return super.mouseScrolled(x, y, horizontal, vertical);
        // Accumulate fractional scrolling and turn one page per whole step
        wheel += vertical;
        // The cast truncates toward zero. For example, 0.6 + 0.6 = 1.2 turns one page and keeps
        // 0.2. Scrolling up gives a positive delta, which lowers the page.
        int steps = (int) wheel;
        if (steps != 0) {
            wheel -= steps;
            MultiblockMenu.View v = machine().view;
            // Example: page 2, steps -3 and 4 pages gives clamp(5, 0, 3) = 3, so a packet is sent
            // only when the page actually moves.
            int page = Math.clamp(v.page() - steps, 0, v.pages() - 1);
            if (page != v.page()) change(page, v.section());
        }
        return true;
    }
    private void controls() {
        // The widgets do not exist until init has run.
        if (apply == null) return;
        MultiblockMenu.View v = machine().view;
        boolean empty = menu.getCarried().isEmpty();
        apply.active = empty;
        previous.active = empty && v.page() > 0;
        next.active = empty && v.page() + 1 < v.pages();
        // The button for the section already shown is disabled.
        for (int i = 0; i < sections.size(); i++) sections.get(i).active = empty && i != v.section();
    }
    @Override
    protected void containerTick() { super.containerTick(); controls(); }
    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        MultiblockMenu m = machine();
        // Labels are drawn relative to the chest origin, so imageWidth + 4 lines up with the
        // widget column.
        int x = imageWidth + 4;
        g.text(font, Multiblocks.text("page", m.view.page() + 1, m.view.pages()), x, 68, 0xFFFFFFFF, false);
        if (m.view.furnace()) {
            g.text(font, Multiblocks.text("heat", m.heat), x, 154, 0xFFFFFFFF, false);
            g.text(font, Multiblocks.text("progress", m.progress), x, 166, 0xFFFFFFFF, false);
        }
        // Shade the display slots that hold no entry on this page
        for (int i = m.view.indices().length; i < m.displaySlots(); i++) { Slot s = menu.getSlot(i); g.fill(s.x, s.y, s.x + 16, s.y + 16, 0xB0181818); }
    }
    public List<Rect2i> extraAreas() {
        // Covers the widget column in screen coordinates with a 2 px margin. The area is taller
        // for furnace views, whose section buttons and heat and progress labels reach further
        // down.
        return search == null ? List.of() : List.of(new Rect2i(search.getX() - 2, search.getY() - 2, search.getWidth() + 4, machine().view.furnace() ? 182 : 82));
    }
    public static void register() {
        // The registered menu is cast to MultiblockMenu.
        MenuScreens.register(Multiblocks.MENU, (m, inv, title) -> new MultiblockScreen((MultiblockMenu) m, inv, title));
        // Adds a gray hint line to the tooltip of any wrench stack.
        ItemTooltipCallback.EVENT.register((stack, context, flags, lines) -> { if (stack.is(Multiblocks.WRENCH)) lines.add(Multiblocks.text("hint").copy().withStyle(ChatFormatting.GRAY)); });
    }
}
