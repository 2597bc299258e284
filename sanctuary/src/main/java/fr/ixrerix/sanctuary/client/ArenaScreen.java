/*
 * Shows the arena screen from the JSON snapshot in ArenaClient.data. It has a paged event list, a
 * creation form, or one match's details, and init picks one in that order after a loading check on
 * ArenaClient.view. accept builds a key from the snapshot and rebuilds only when the key differs
 * from the last one or a message is present. tick asks the server for a refresh of the current
 * page every 80 ticks, and buttons send requests through ArenaClient. Form choices, the picked
 * currency slot and the entry and bet text live in fields, so they survive every rebuild.
 */
package fr.ixrerix.sanctuary.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.ixrerix.sanctuary.arena.ArenaNetwork;
import fr.ixrerix.sanctuary.arena.Arenas;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class ArenaScreen extends BlocodexFrame {
    /**
     * creating selects the creation form in init; duel and supplies are form toggles kept across
     * rebuilds.
     */
    private boolean creating, duel, supplies = true;
    private Arenas.Mode mode = Arenas.Mode.FAMILIARS;
    /**
     * slot -1 means no currency slot is picked, so the form shows an emerald; ticks counts screen
     * ticks for the periodic refresh.
     */
    private int radius = 24, seconds = 180, slot = -1, ticks;
    /**
     * structure holds the key of the widgets last built; message is the last server message, shown
     * at the top until a button clears it.
     */
    private String entry = "0", bet = "1", structure = "", message = "";

    public ArenaScreen(Screen parent) {
        super(parent);
    }

    /**
     * Returns "" when the key is absent, so a partial snapshot still renders.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /**
     * Returns false when the key is absent.
     */
    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    /**
     * Returns 0 when the key is absent, which makes missing page and total values read as the
     * first page of an empty list.
     */
    private static int number(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /** Rebuilds the widgets only when the shown structure changed or a message arrived. */
    public void accept() {
        JsonObject d = ArenaClient.data;
        // A "created" message closes the form, so the next build shows the list or match instead.
        if (!str(d, "message").isEmpty()) {
            message = str(d, "message");
            if (message.equals("created")) creating = false;
        }
        // While creating, the key stays "create", so snapshots alone never rebuild the form and
        // erase its widgets. Without a match, the key is the events array's JSON plus the pending
        // flag, and an absent array gives "null/false". With a match, the fields are joined
        // without separators: id "a1", phase OPEN, revision 3, page 0 and not pending give
        // "a1OPEN30false".
        JsonObject m = d.has("match") ? d.getAsJsonObject("match") : null;
        String key = creating ? "create" : m == null
            ? d.get("events") + "/" + flag(d, "pending")
            : str(m, "id") + str(m, "phase") + number(m, "revision")
                + number(d, "page") + flag(d, "pending");
        // A non-empty message forces a rebuild even when the key is unchanged, so a repeated
        // message is shown again.
        if (!key.equals(structure) || !str(d, "message").isEmpty()) {
            structure = key;
            rebuildWidgets();
        }
    }

    @Override
    protected void init() {
        // initFrame must run first because it sets the content bounds read below.
        initFrame("identity", Arenas.text("title"));
        // Leaves room for the 8-pixel left offset and the scrollbar space reserved on the right.
        int w = contentWidth - 28;
        LinearLayout l = LinearLayout.vertical().spacing(5);
        JsonObject d = ArenaClient.data;
        if (!message.isEmpty()) line(l, w, Arenas.text(message));
        if (ArenaClient.view == null) line(l, w, Arenas.text("loading"));
        else if (creating) creation(l, w);
        else if (d.has("match")) detail(l, w, d.getAsJsonObject("match"));
        else {
            line(l, w, Arenas.text("intro"));
            // Sets structure to "create" so that the key accept computes while creating matches
            // and causes no second rebuild.
            l.addChild(Button.builder(Arenas.text("create"), b -> {
                creating = true;
                structure = "create";
                message = "";
                rebuildWidgets();
            }).width(w).build()).active = !flag(d, "enrolled") && flag(d, "healthy");
            if (d.has("events")) for (JsonElement value : d.getAsJsonArray("events")) {
                JsonObject e = value.getAsJsonObject();
                l.addChild(Button.builder(Arenas.text("event",
                    Arenas.text(flag(e, "duel") ? "duel" : "arena"),
                    str(e, "name"), number(e, "size"),
                    Arenas.text("phase." + str(e, "phase").toLowerCase(Locale.ROOT))),
                    b -> {
                        message = "";
                        // Asks the server to refresh with this event's id and the default slot -1.
                        ArenaClient.send("refresh", str(e, "id"), "", 0, -1, 0, 0, "");
                    }).width(w).build());
            }
            if (number(d, "total") == 0) line(l, w, Arenas.text("empty"));
            pages(l, w);
        }
        // The claim button shows in both the list and the match view while something is pending,
        // and it sends the current page.
        if (!creating && flag(d, "pending")) l.addChild(Button.builder(Arenas.text("claim"),
            b -> ArenaClient.action("claim", "", 0, number(d, "page"))).width(w).build());
        // Height is at least 24 even when the window leaves less space between header and footer.
        ScrollableLayout scroll = new ScrollableLayout(minecraft, l,
            Math.max(24, contentBottom - contentTop), ScrollableLayout.ReserveStrategy.RIGHT);
        scroll.setPosition(contentX + 8, contentTop);
        scroll.arrangeElements();
        // Only the leaf widgets are registered; the layouts themselves are not renderable.
        scroll.visitWidgets(widget -> addRenderableWidget(widget));
    }

    private void creation(LinearLayout l, int w) {
        l.addChild(Button.builder(Arenas.text(duel ? "duel" : "arena"), b -> {
                duel = !duel;
                rebuildWidgets();
            }).width(w).build());
        l.addChild(Button.builder(Arenas.text("mode." + mode.name().toLowerCase(Locale.ROOT)), b -> {
                // Cycles through the enum in declaration order and wraps from the last mode back
                // to the first.
                mode = Arenas.Mode.values()[(mode.ordinal() + 1) % Arenas.Mode.values().length];
                rebuildWidgets();
            }).width(w).build());
        LinearLayout rules = l.addChild(LinearLayout.horizontal().spacing(4));
        // Three buttons share the row with two 4-pixel gaps, so w = 300 gives 97 each.
        int third = (w - 8) / 3;
        rules.addChild(Button.builder(Arenas.text("radius", radius), b -> {
            // Cycles 24 → 48 → 96 → 24; any other value also falls back to 24.
            radius = radius == 24 ? 48 : radius == 48 ? 96 : 24;
            rebuildWidgets();
        }).width(third).build());
        rules.addChild(Button.builder(Arenas.text("duration", seconds / 60), b -> {
            // Cycles 180 → 300 → 600 → 180 seconds; the label shows whole minutes, such as 180 /
            // 60 = 3.
            seconds = seconds == 180 ? 300 : seconds == 300 ? 600 : 180;
            rebuildWidgets();
        }).width(third).build());
        rules.addChild(Button.builder(Arenas.text(supplies ? "supplies_on" : "supplies_off"), b -> {
            supplies = !supplies;
            rebuildWidgets();
        }).width(third).build());
        line(l, w, Arenas.text("rules_help"));
        line(l, w, Arenas.text("currency_help"));
        ArenaNetwork.View v = ArenaClient.view;
        // The inner loop advances i, laying out nine slots per row, so 20 slots give rows of 9, 9
        // and 2.
        if (v != null) for (int i = 0; i < v.slots().size();) {
            LinearLayout row = l.addChild(LinearLayout.horizontal().spacing(0));
            for (int col = 0; col < 9 && i < v.slots().size(); col++, i++)
                row.addChild(new CurrencySlot(i));
        }
        Component item = Component.translatable("item.minecraft.emerald");
        // slots and items are parallel lists, and the name comes from the item at the picked
        // slot's position; slot -1 is never contained, so the emerald stays.
        if (v != null && v.slots().contains(slot)) {
            item = v.items().get(v.slots().indexOf(slot)).getHoverName();
        }
        line(l, w, Arenas.text("currency", item));
        line(l, w, Arenas.text("entry_help"));
        EditBox amount = l.addChild(new EditBox(font, w, 20, Arenas.text("entry")));
        // Entry is capped at two characters, and text that is not a number is sent as -1 by parse.
        amount.setMaxLength(2);
        amount.setValue(entry);
        amount.setResponder(s -> entry = s);
        // Rules travel as one comma-joined string in the order mode, duel, supplies, radius,
        // seconds, for example "FAMILIARS,false,true,24,180".
        l.addChild(Button.builder(Arenas.text("create_confirm"), b -> ArenaClient.send("create", "", "",
            0, slot, parse(entry), 0, mode.name() + "," + duel + "," + supplies + "," + radius + "," + seconds))
            .width(w).build());
        l.addChild(Button.builder(Arenas.text("back"), b -> {
            creating = false;
            rebuildWidgets();
        }).width(w).build());
    }

    private void detail(LinearLayout l, int w, JsonObject m) {
        l.addChild(Button.builder(Arenas.text("back"), b -> {
            message = "";
            // An empty id asks for a plain refresh.
            ArenaClient.send("refresh", "", "", 0, -1, 0, 0, "");
        }).width(w).build());
        line(l, w, Arenas.text("event", Arenas.text(flag(m, "duel") ? "duel" : "arena"),
            str(m, "name"), number(m, "size"), Arenas.text("phase." + str(m, "phase").toLowerCase(Locale.ROOT))));
        line(l, w, Arenas.text("mode." + str(m, "mode").toLowerCase(Locale.ROOT)));
        line(l, w, Arenas.text("location", str(m, "dimension"), number(m, "x"), number(m, "y"),
            number(m, "z"), number(m, "radius")));
        line(l, w, Arenas.text("rules", number(m, "seconds") / 60,
            Arenas.text(flag(m, "supplies") ? "supplies_on" : "supplies_off")));
        line(l, w, Arenas.text("rules_short"));
        // view is non-null here because init reaches detail only after its null check.
        Component item = ArenaClient.view.currency().getHoverName();
        line(l, w, Arenas.text("entry_price", number(m, "entry"), item));
        // LiveStatus reads the snapshot every frame, so pots and time update without a rebuild.
        l.addChild(new LiveStatus(w));
        if (flag(m, "legacy")) line(l, w, Arenas.text("legacy"));
        boolean open = str(m, "phase").equals("OPEN");
        boolean member = flag(m, "participant");
        // The player is host when the match's host string equals their UUID string.
        boolean host = str(m, "host").equals(
            minecraft.player.getStringUUID());
        boolean legacy = flag(m, "legacy");
        // Join is shown only to non-members of an open, non-legacy match, and it is disabled while
        // the player is enrolled.
        if (open && !member && !legacy)
            l.addChild(Button.builder(Arenas.text("join"), b ->
                ArenaClient.action("join", "", 0, page())).width(w).build())
                .active = !flag(ArenaClient.data, "enrolled");
        if (open && member && !legacy) {
            l.addChild(Button.builder(Arenas.text(flag(m, "ready") ? "unready" : "ready"),
                    b -> ArenaClient.action("ready", "", 0, page())).width(w).build());
            if (host) l.addChild(Button.builder(Arenas.text("start"),
                b -> ArenaClient.action("start", "", 0, page())).width(w).build());
        }
        // Open matches offer cancel to the host and leave to others; after opening it becomes
        // forfeit, and once FINISHED no leave button is shown.
        if (member && !legacy && !str(m, "phase").equals("FINISHED"))
            l.addChild(Button.builder(Arenas.text(open ? (host ? "cancel_entry" : "leave_entry") : "forfeit_button"), b ->
                ArenaClient.action("leave", "", 0, page())).width(w).build());
        MultiLineTextWidget betsLine = new MultiLineTextWidget(Arenas.text(open ? "bets_short" : "bets_closed"), font)
            .setMaxWidth(w);
        betsLine.setTooltip(Tooltip.create(Arenas.text("bets_help")));
        l.addChild(betsLine);
        // Only spectators of an open match get a bet box, capped at four characters.
        if (open && !member) {
            EditBox amount = l.addChild(new EditBox(font, w, 20, Arenas.text("bet_amount")));
            amount.setMaxLength(4);
            amount.setValue(bet);
            amount.setResponder(s -> bet = s);
        }
        if (m.has("entrants")) for (JsonElement value : m.getAsJsonArray("entrants")) {
            JsonObject e = value.getAsJsonObject();
            line(l, w, Arenas.text("entrant", str(e, "name"),
                Arenas.text(flag(e, "out") ? "out" : flag(e, "ready") ? "ready" : "waiting")));
            // The pet line is skipped in PLAYERS mode and when the pet name is empty.
            if (!str(e, "pet").isEmpty() && !str(m, "mode").equals("PLAYERS"))
                line(l, w, Component.literal(str(e, "pet")));
            // The bet text is parsed at click time, so an invalid amount is sent as -1.
            if (open && !member) l.addChild(Button.builder(Arenas.text("bet_on", str(e, "name")),
                b -> ArenaClient.action("bet", str(e, "id"), parse(bet), page())).width(w).build());
        }
        pages(l, w);
        if (str(m, "phase").equals("FINISHED")) line(l, w, Arenas.text("winner",
            str(m, "winner").isEmpty() ? Arenas.text("nobody") : Component.literal(str(m, "winner"))));
    }

    private int page() {
        return number(ArenaClient.data, "page");
    }

    private void pages(LinearLayout l, int w) {
        int total = number(ArenaClient.data, "total");
        int page = page();
        // No paging row is added when every entry fits on one page.
        if (total <= ArenaNetwork.PAGE_SIZE) return;
        LinearLayout row = l.addChild(LinearLayout.horizontal().spacing(4));
        row.addChild(Button.builder(Component.literal("←"), b -> ArenaClient.action("refresh", "", 0, page - 1)).width(40).build()).active = page > 0;
        // Page count is a ceiling division: with PAGE_SIZE 10, total 25 gives (25 + 9) / 10 = 3,
        // and the shown page number is one-based.
        row.addChild(new StringWidget(Arenas.text("page", page + 1, (total + ArenaNetwork.PAGE_SIZE - 1) / ArenaNetwork.PAGE_SIZE), font));
        // Next stays enabled while entries lie past this page: page 1 gives 20 < 25, which is
        // enabled, and page 2 gives 30 < 25, which is disabled.
        row.addChild(Button.builder(Component.literal("→"), b -> ArenaClient.action("refresh", "", 0, page + 1)).width(40).build()).active = (page + 1) * ArenaNetwork.PAGE_SIZE < total;
    }

    private void line(LinearLayout l, int w, Component text) {
        l.addChild(new MultiLineTextWidget(text, font).setMaxWidth(w));
    }

    private static int parse(String s) {
        try {
            // Empty, non-numeric or out-of-range text all yield -1.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The counter is pre-incremented, so the first refresh comes on the 80th tick.
        if (++ticks % 80 == 0) ArenaClient.action("refresh", "", 0, page());
    }

    @Override
    public void onClose() {
        // Tells the server the screen closed before returning to the parent.
        ArenaClient.send("close", "", "", 0, -1, 0, 0, "");
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Never pauses, whatever the parent does.
        return false;
    }

    private final class LiveStatus extends AbstractWidget {
        LiveStatus(int w) { super(0, 0, w, 22, Arenas.text("status")); }

        @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int x, int y, float partial) {
            if (!ArenaClient.data.has("match")) return;
            JsonObject m = ArenaClient.data.getAsJsonObject("match");
            g.text(font, Arenas.text("pots", str(m, "entryPot"), str(m, "betPot")), getX(), getY(), 0xffffffff, false);
            g.text(font, Arenas.text("time", number(m, "remaining")), getX(), getY() + 11, 0xffffff55, false);
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput out) {
            defaultButtonNarrationText(out);
        }
    }

    private final class CurrencySlot extends AbstractWidget {
        /**
         * Position in the view's items and slots lists, not the slot number sent to the server.
         */
        private final int index;
        CurrencySlot(int index) {
            super(0, 0, 20, 20, Arenas.text("currency_help"));
            this.index = index;
        }
        private ItemStack item() {
            // Gives an empty stack when the view is missing or has shrunk below this index.
            return ArenaClient.view != null && index < ArenaClient.view.items().size()
                ? ArenaClient.view.items().get(index) : ItemStack.EMPTY;
        }
        @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
            int x = getX(), y = getY();
            g.fill(x, y, x + 20, y + 20, 0xff373737);
            g.fill(x + 1, y + 1, x + 20, y + 20, 0xffffffff);
            g.fill(x + 1, y + 1, x + 19, y + 19, isHovered ? 0xffb0b0b0 : 0xff8b8b8b);
            g.item(item(), x + 2, y + 2);
            g.itemDecorations(font, item(), x + 2, y + 2);
            if (isHovered && !item().isEmpty()) g.setTooltipForNextFrame(font,
                Screen.getTooltipFromItem(minecraft, item()), item().getTooltipImage(), mx, my);
        }
        @Override public boolean mouseClicked(MouseButtonEvent e, boolean twice) {
            // Only a right click (button 1) on a non-empty slot picks it; returning false lets
            // other widgets handle the click.
            if (e.button() != 1 || !isMouseOver(e.x(), e.y()) || item().isEmpty()) return false;
            // Stores the slot number from the parallel slots list, which create sends and the
            // currency label looks up.
            slot = ArenaClient.view.slots().get(index);
            rebuildWidgets();
            return true;
        }
        @Override protected void updateWidgetNarration(NarrationElementOutput out) { defaultButtonNarrationText(out); }
    }
}
