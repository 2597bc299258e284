/*
 * Client screen that lists per-block knowledge records fetched from the server and lets the player
 * search, filter and page through them. A request carries a fresh id, and the reply arrives as
 * numbered snapshot parts passed to accept, which checks and buffers them. Once the last part
 * arrives, accept builds the sorted catalogue. filterRows narrows the catalogue by permission, the
 * cycle filter and the search text, and showPage cuts the result into fixed-size pages of entries.
 * tick drives polling and timeouts, and rebuilds the widgets when operator status or recipe
 * knowledge changes.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.knowledge.BlockKnowledge;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgePayloads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class SanctuaryBlocodexScreen extends DiscoveryFrame {

    /**
     * Static and shared by every screen instance, so each request id is distinct and accept can
     * reject parts that answer a request made by another or earlier screen.
     */
    private static final AtomicInteger REQUEST_IDS = new AtomicInteger();
    private static final int ROW_HEIGHT = 44;
    private static final int TEXT = 0xFFE6E6E6;
    private static final int MUTED = 0xFFAAAAAA;

    /**
     * catalogue holds the last complete, sorted snapshot; filtered is the subset being paged. Both
     * are replaced with new lists when they change, not edited.
     */
    private List<Row> catalogue = List.of();
    private List<Row> filtered = List.of();
    /**
     * Buffer for the snapshot being received; incomingIds tracks the same entries by block id so a
     * repeated id in any part is caught.
     */
    private final List<BlockKnowledge> incoming = new ArrayList<>();
    private final Set<String> incomingIds = new HashSet<>();

    private EntryList list;
    private EditBox search;
    private Button previous;
    private Button next;
    private Button refresh;

    /**
     * These fields live on the instance, so query, filter and page survive rebuildWidgets, which
     * runs init again.
     */
    private Filter filter = Filter.POSSESSED;
    private boolean inspection;
    private boolean fullCatalogue;
    private String query = "";
    private int page;
    /**
     * Rows per page, recomputed in init from the list height; it starts at 1 so pageCount never
     * divides by zero.
     */
    private int pageSize = 1;
    private int listTop;
    private int paginationY;
    private int activeRequest;
    private int nextPart;
    private int expectedParts;
    private int expectedTotal;
    private int ticks;
    /**
     * Starting at -120 lets the first request pass the 22-tick gap check even at tick 0, because 0
     * - (-120) = 120.
     */
    private int lastRequestTick = -120;
    private boolean pending;
    private boolean loaded;
    private boolean available = true;

    public SanctuaryBlocodexScreen() {
        this(null);
    }

    public SanctuaryBlocodexScreen(Screen parent) {
        super(parent);
    }

    @Override
    protected void init() {
        // Operator status and browse permission are captured here so that tick can notice a change
        // and rebuild.
        inspection = ProgressionClient.operator;
        initDiscovery("blocks");
        fullCatalogue = canBrowseAll();
        // Reset to POSSESSED, which is first in both filter lists, because a value chosen while
        // browsing all, such as ALL or SEEN, may not be offered now.
        if (!fullCatalogue) {
            filter = Filter.POSSESSED;
        }

        int x = contentX;
        int y = contentTop + 14;
        search = addRenderableWidget(new EditBox(font, x, y, contentWidth - 102, 20, label("search")));
        search.setMaxLength(128);
        search.setHint(label("search"));
        // The saved query is restored before the responder is attached, so restoring it neither
        // resets the page nor triggers filtering.
        search.setValue(query);
        search.setResponder(value -> {
            query = value;
            page = 0;
            filterRows();
        });
        refresh = addRenderableWidget(Button.builder(
                label("refresh"), button -> request()
        ).bounds(contentX + contentWidth - 94, y, 94, 20).build());
        addRenderableWidget(CycleButton.builder(Filter::label, filter)
                .withValues(availableFilters())
                .create(x, y + 24, contentWidth - 102, 20, label("filter"), (button, value) -> {
                    filter = value;
                    page = 0;
                    filterRows();
                }));
        addRenderableWidget(Button.builder(
                label("help"), button -> minecraft.gui.setScreen(new HelpScreen(this))
        ).bounds(contentX + contentWidth - 94, y + 24, 94, 20).tooltip(Tooltip.create(label("help_text"))).build());

        listTop = y + 50;
        paginationY = contentBottom - 20;
        int height = paginationY - listTop - 4;
        // Each row takes 44 pixels. For example, a list 200 pixels high gives (200 - 8) / 44 = 4
        // rows per page, and the minimum is 1 row on a tiny screen.
        pageSize = Math.max(1, (height - 8) / ROW_HEIGHT);
        list = addRenderableWidget(new EntryList(contentWidth, height, listTop));
        list.setX(x);

        previous = addRenderableWidget(Button.builder(
                Component.literal("<"), button -> turnPage(-1)
        ).bounds(x, paginationY, 26, 20).tooltip(Tooltip.create(label("previous"))).build());
        next = addRenderableWidget(Button.builder(
                Component.literal(">"), button -> turnPage(1)
        ).bounds(x + 32, paginationY, 26, 20).tooltip(Tooltip.create(label("next"))).build());

        // Now that the list and page buttons exist, this fills the list from any catalogue already
        // held.
        filterRows();
        setInitialFocus(search);
        // Requests only when no snapshot is held or in flight, so a rebuild keeps the current
        // data.
        if (!loaded && !pending) {
            request();
        }
    }

    @Override
    public void tick() {
        ticks++;
        // A change in operator status or recipe knowledge changes which rows and filters are
        // allowed. The data is dropped, the request timers reset and init runs again, which sends
        // a fresh request.
        if (fullCatalogue != canBrowseAll() || inspection != ProgressionClient.operator) {
            catalogue = List.of();
            loaded = false;
            pending = false;
            lastRequestTick = -120;
            rebuildWidgets();
            return;
        }
        // A request that has not completed within 120 ticks is treated as failed.
        if (pending && ticks - lastRequestTick >= 120) {
            fail();
        }
        // While idle, the snapshot is requested again every 40 ticks. This also retries after a
        // failure, because request stamps lastRequestTick even when it cannot send.
        if (!pending && ticks - lastRequestTick >= 40) {
            request();
        }
        // Mirrors the guard in request: the button is disabled while waiting and for 22 ticks
        // after the last request.
        refresh.active = !pending && ticks - lastRequestTick >= 22;
    }

    private void request() {
        // Rate limit: at most one request per 22 ticks, and never while another is outstanding.
        if (pending || ticks - lastRequestTick < 22) {
            return;
        }
        // Stamped before the connection checks, so a failed attempt is also rate-limited and
        // counts toward the retry interval.
        lastRequestTick = ticks;
        if (minecraft.player == null || minecraft.getConnection() == null
                || !ClientPlayNetworking.canSend(BlockKnowledgePayloads.Request.TYPE)) {
            fail();
            return;
        }
        // The new id and cleared buffers make parts of any earlier request fail the id check in
        // accept.
        activeRequest = REQUEST_IDS.incrementAndGet();
        nextPart = 0;
        expectedParts = -1;
        expectedTotal = -1;
        incoming.clear();
        incomingIds.clear();
        pending = true;
        refresh.active = false;
        ClientPlayNetworking.send(new BlockKnowledgePayloads.Request(activeRequest));
    }

    /**
     * Receives one part of a snapshot. Parts must arrive in order from index 0, and each must
     * report the same part count and entry total as the first. An unhealthy part, any mismatch or
     * a repeated block id discards the whole snapshot through fail. For example, with partCount 3
     * and totalEntries 250, parts 0, 1 and 2 are buffered, and the catalogue is built only after
     * part 2 if exactly 250 entries arrived.
     */
    public void accept(BlockKnowledgePayloads.SnapshotPart response) {
        // Parts of stale or unrequested snapshots are ignored
        if (!pending || response.requestId() != activeRequest) {
            return;
        }
        if (!response.healthy() || response.partIndex() != nextPart
                || expectedParts != -1 && (response.partCount() != expectedParts || response.totalEntries() != expectedTotal)) {
            fail();
            return;
        }
        // The first part sets these values; for later parts they are unchanged, because the check
        // above already required them to match.
        expectedParts = response.partCount();
        expectedTotal = response.totalEntries();
        for (BlockKnowledge knowledge : response.entries()) {
            if (!incomingIds.add(knowledge.blockId())) {
                fail();
                return;
            }
            incoming.add(knowledge);
        }
        nextPart++;
        // More parts are still expected, so the buffer is kept as it is.
        if (nextPart != expectedParts) {
            return;
        }
        if (incoming.size() != expectedTotal) {
            fail();
            return;
        }
        // Rows are sorted by display name ignoring case, and the block id breaks ties so equal
        // names keep a fixed order.
        catalogue = incoming.stream()
                .map(Row::new)
                .sorted(Comparator.comparing(Row::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(row -> row.knowledge().blockId()))
                .toList();
        incoming.clear();
        incomingIds.clear();
        loaded = true;
        available = true;
        pending = false;
        filterRows();
    }

    /**
     * Drops the held data and any partial snapshot, then marks the catalogue unavailable. The next
     * idle check, 40 ticks after the last request, tries again.
     */
    private void fail() {
        pending = false;
        available = false;
        loaded = false;
        catalogue = List.of();
        incoming.clear();
        incomingIds.clear();
        filterRows();
    }

    /**
     * Rebuilds filtered from the catalogue in four steps. Non-operators see only known blocks, and
     * players who cannot browse all see only possessed ones. Then the cycle filter applies. Last,
     * the search text must occur in the display name or block id, compared in lower case with
     * surrounding whitespace removed; an empty query keeps every remaining row.
     */
    private void filterRows() {
        String normalized = query.strip().toLowerCase(Locale.ROOT);
        filtered = catalogue.stream()
                .filter(row -> ProgressionClient.operator || row.knowledge().known())
                .filter(row -> canBrowseAll() || row.knowledge().possessed())
                .filter(row -> filter.matches(row.knowledge()))
                .filter(row -> normalized.isEmpty()
                        || row.name().toLowerCase(Locale.ROOT).contains(normalized)
                        || row.knowledge().blockId().toLowerCase(Locale.ROOT).contains(normalized))
                .toList();
        showPage();
    }

    private void showPage() {
        if (list == null) {
            return;
        }
        // Pulls the page back into range after the row count changes; with no rows pageCount is 1,
        // so page becomes 0.
        page = Math.max(0, Math.min(page, pageCount() - 1));
        int start = page * pageSize;
        // The selected block id is remembered so the selection survives if that block is still on
        // the new page; otherwise it is cleared.
        String selected = list.getSelected() == null ? null : list.getSelected().row.knowledge().blockId();
        // For example, 25 rows at 6 per page give 5 pages, and page 4 starts at 24 and shows one
        // row. The Math.min bounds keep both subList indexes within the list.
        List<Entry> entries = filtered.subList(Math.min(start, filtered.size()), Math.min(start + pageSize, filtered.size()))
                .stream()
                .map(Entry::new)
                .toList();
        list.replaceEntries(entries);
        list.setSelected(entries.stream()
                .filter(entry -> entry.row.knowledge().blockId().equals(selected))
                .findFirst()
                .orElse(null));
        list.setScrollAmount(0);
        previous.active = page > 0;
        next.active = page + 1 < pageCount();
    }

    private int pageCount() {
        // Ceiling division with at least one page. For example, 13 rows at 4 per page give (13 +
        // 3) / 4 = 4 pages.
        return Math.max(1, (filtered.size() + pageSize - 1) / pageSize);
    }

    private void turnPage(int delta) {
        page += delta;
        showPage();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling over the list turns pages instead of scrolling rows: a negative amount (down)
        // goes forward and a positive one goes back. Elsewhere the default handling applies.
        if (!list.isMouseOver(mouseX, mouseY) || verticalAmount == 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        turnPage(verticalAmount < 0 ? 1 : -1);
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The summary shows the known blocks in the whole catalogue, the catalogue size and the
        // filtered size, cut to the content width.
        Component summary = !available ? label("unavailable")
                : !loaded ? label("loading")
                : label("summary", catalogue.stream().filter(row -> row.knowledge().known()).count(),
                catalogue.size(), filtered.size());
        graphics.centeredText(font, font.plainSubstrByWidth(summary.getString(), contentWidth),
                width / 2, contentTop, MUTED);
        graphics.centeredText(font, label("page", page + 1, pageCount()), width / 2, paginationY + 6, MUTED);
        // fail clears both loaded and available, and a complete snapshot sets both, so the empty
        // message and the unavailable hint never show together at this spot.
        if (loaded && filtered.isEmpty()) {
            graphics.centeredText(font, label("empty"), width / 2, listTop + 18, MUTED);
        }
        if (!available) {
            graphics.centeredText(font, label("unavailable_hint"), width / 2, listTop + 18, MUTED);
        }
    }

    @Override
    public void removed() {
        // Closing abandons an in-flight snapshot; with pending false, accept ignores any later
        // parts.
        pending = false;
        incoming.clear();
        incomingIds.clear();
    }

    private static Component label(String key, Object... args) {
        return Component.translatable("sanctuary.blocodex." + key, args);
    }

    private static Component yesNo(boolean value) {
        return label(value ? "yes" : "no");
    }

    /**
     * Shortens counts by truncating, not rounding: 9999 stays 9999, 12345 becomes 12k and 2500000
     * becomes 2M. The hover tooltip shows the exact values.
     */
    private static String compact(long value) {
        if (value < 10_000L) {
            return Long.toString(value);
        }
        if (value < 1_000_000L) {
            return value / 1_000L + "k";
        }
        if (value < 1_000_000_000L) {
            return value / 1_000_000L + "M";
        }
        if (value < 1_000_000_000_000L) {
            return value / 1_000_000_000L + "G";
        }
        return value / 1_000_000_000_000L + "T";
    }

    /**
     * Operators may browse everything; other players may do so only when recipe knowledge is
     * ready, valid, present and reports learned.
     */
    private static boolean canBrowseAll() {
        return ProgressionClient.operator || RecipeClient.ready && !RecipeClient.invalid && RecipeClient.knowledge != null
                && RecipeClient.knowledge.learned();
    }

    private List<Filter> availableFilters() {
        return fullCatalogue
                ? List.of(Filter.POSSESSED, Filter.ALL, Filter.SEEN, Filter.MINED, Filter.DROPPED, Filter.PLACED,
                Filter.CARRIED)
                : List.of(Filter.POSSESSED, Filter.MINED, Filter.DROPPED, Filter.PLACED, Filter.CARRIED);
    }

    private record Row(BlockKnowledge knowledge, String name, ItemStack icon) {
        /**
         * Looks the block up once per row: the name falls back to the raw block id, and the icon
         * to an empty stack, when the id is not in the block registry.
         */
        private Row(BlockKnowledge knowledge) {
            this(knowledge,
                    block(knowledge).map(block -> block.getName().getString()).orElse(knowledge.blockId()),
                    block(knowledge).map(block -> new ItemStack(block.asItem())).orElse(ItemStack.EMPTY));
        }

        private static Optional<Block> block(BlockKnowledge knowledge) {
            return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(knowledge.blockId()));
        }
    }

    private final class EntryList extends ObjectSelectionList<Entry> {

        private EntryList(int width, int height, int top) {
            // Keeps rows at the top of the list instead of centring them when a page has only a
            // few.
            super(SanctuaryBlocodexScreen.this.minecraft, width, height, top, ROW_HEIGHT);
            centerListVertically = false;
        }

        @Override
        public int getRowWidth() {
            return getWidth() - 12;
        }
    }

    private final class Entry extends ObjectSelectionList.Entry<Entry> {

        private final Row row;

        private Entry(Row row) {
            this.row = row;
        }

        @Override
        public Component getNarration() {
            BlockKnowledge knowledge = row.knowledge();
            return label("narration", row.name(), label(knowledge.known() ? "known" : "unknown"), yesNo(knowledge.seen()),
                    knowledge.mined(), yesNo(knowledge.possessed()), knowledge.dropped(), knowledge.placed(), knowledge.carried());
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta) {
            BlockKnowledge knowledge = row.knowledge();
            int x = getContentX();
            int y = getContentY();
            int width = getContentWidth();
            int color = knowledge.known() ? TEXT : MUTED;

            if (!row.icon().isEmpty()) {
                graphics.item(row.icon(), x, y);
            }
            Component state = label(knowledge.known() ? "known" : "unknown");
            int stateWidth = font.width(state);
            // The name starts after the item icon and is cut short to leave room for the
            // right-aligned state label, but it always gets at least 24 pixels.
            graphics.text(font, font.plainSubstrByWidth(row.name(), Math.max(24, width - stateWidth - 30)),
                    x + 22, y + 3, color);
            graphics.text(font, state, x + width - stateWidth, y + 3, knowledge.known() ? 0xFF91CF9B : MUTED);

            // Under the title line, six stats sit in two lines of three equal cells, with counts
            // shortened by compact.
            int cellWidth = width / 3;
            drawCell(graphics, label("seen", yesNo(knowledge.seen())), x, y + 18, cellWidth, color);
            drawCell(graphics, label("mined", compact(knowledge.mined())), x + cellWidth, y + 18, cellWidth, color);
            drawCell(graphics, label("possessed", yesNo(knowledge.possessed())), x + cellWidth * 2, y + 18, cellWidth, color);
            drawCell(graphics, label("dropped", compact(knowledge.dropped())), x, y + 29, cellWidth, color);
            drawCell(graphics, label("placed", compact(knowledge.placed())), x + cellWidth, y + 29, cellWidth, color);
            drawCell(graphics, label("carried", compact(knowledge.carried())), x + cellWidth * 2, y + 29, cellWidth, color);

            // The tooltip adds the block id and the exact, uncompacted counts.
            if (hovered) {
                graphics.setComponentTooltipForNextFrame(font, List.of(
                        Component.literal(row.name()),
                        Component.literal(knowledge.blockId()),
                        label("seen", yesNo(knowledge.seen())),
                        label("mined", knowledge.mined()),
                        label("possessed", yesNo(knowledge.possessed())),
                        label("dropped", knowledge.dropped()),
                        label("placed", knowledge.placed()),
                        label("carried", knowledge.carried())
                ), mouseX, mouseY);
            }
        }

        /**
         * Each cell's text is cut to its width minus 3 pixels so it stops short of the next cell.
         */
        private void drawCell(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) {
            graphics.text(font, font.plainSubstrByWidth(text.getString(), width - 3), x, y, color);
        }
    }

    private enum Filter {
        ALL,
        UNKNOWN,
        KNOWN,
        SEEN,
        MINED,
        POSSESSED,
        DROPPED,
        PLACED,
        CARRIED;

        private Component label() {
            return SanctuaryBlocodexScreen.label("filter." + name().toLowerCase(Locale.ROOT));
        }

        /**
         * Count-based filters match any value above zero; ALL matches every row.
         */
        private boolean matches(BlockKnowledge knowledge) {
            return switch (this) {
                case ALL -> true;
                case UNKNOWN -> !knowledge.known();
                case KNOWN -> knowledge.known();
                case SEEN -> knowledge.seen();
                case MINED -> knowledge.mined() > 0;
                case POSSESSED -> knowledge.possessed();
                case DROPPED -> knowledge.dropped() > 0;
                case PLACED -> knowledge.placed() > 0;
                case CARRIED -> knowledge.carried() > 0;
            };
        }
    }

    private static final class HelpScreen extends Screen {

        private final Screen parent;

        private HelpScreen(Screen parent) {
            super(label("help"));
            this.parent = parent;
        }

        @Override
        protected void init() {
            LinearLayout contents = LinearLayout.vertical();
            contents.addChild(new MultiLineTextWidget(label("help_text"), font)
                    .setMaxWidth(Math.min(450, width - 48)));
            // The help text scrolls in an area as tall as the screen height minus 80, at least 40,
            // with the text width capped at 450.
            ScrollableLayout scroll = new ScrollableLayout(minecraft, contents, Math.max(40, height - 80));
            scroll.arrangeElements();
            scroll.setX((width - scroll.getWidth()) / 2);
            scroll.setY(38);
            scroll.visitWidgets(this::addRenderableWidget);
            addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, button -> onClose())
                    .bounds(width / 2 - 75, height - 30, 150, 20)
                    .build());
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            graphics.centeredText(font, title, width / 2, 14, TEXT);
        }

        @Override
        public void onClose() {
            // Returns to the screen that opened the help instead of closing the GUI.
            minecraft.gui.setScreen(parent);
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }
}
