/*
 * Builds a scrollable notebook page from the notes in CompanionClient.record, sorted by key. A
 * trade/ note is parsed as JSON holding an offer, a time in epoch milliseconds and x and z
 * coordinates, and shown as cost → result plus an observed line. A barter/ note shows the hover
 * name of the item whose identifier follows the prefix. Notes with other keys, and notes that fail
 * to parse, add no row.
 */
package fr.ixrerix.sanctuary.client;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import fr.ixrerix.sanctuary.companion.CompanionRecord;
import fr.ixrerix.sanctuary.companion.CompanionTrades;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;

public final class CompanionNotebookScreen extends BlocodexFrame {
    public CompanionNotebookScreen(Screen parent) { super(parent); }

    @Override
    protected void init() {
        initFrame("identity");
        LinearLayout contents = LinearLayout.vertical().spacing(10);
        int rowWidth = contentWidth - 28;
        contents.addChild(new MultiLineTextWidget(CompanionClient.label("notebook_description"), font).setMaxWidth(rowWidth));
        CompanionRecord record = CompanionClient.record;
        if (record != null)
            for (Map.Entry<String, String> entry : new TreeMap<>(record.notes()).entrySet()) {
                net.minecraft.network.chat.Component text = null;
                try {
                    if (entry.getKey().startsWith("trade/")) {
                        var value = JsonParser.parseString(entry.getValue()).getAsJsonObject();
                        CompanionTrades.Option offer = new Gson().fromJson(value.get("offer"), CompanionTrades.Option.class);
                        // The epoch-millisecond timestamp is shown in the system's default time
                        // zone, formatted as day/month hour:minute.
                        var when = java.time.Instant.ofEpochMilli(value.get("at").getAsLong())
                                .atZone(java.time.ZoneId.systemDefault());
                        text = CompanionChoiceScreen.stacks(offer.cost()).copy()
                                .append(" → ").append(CompanionChoiceScreen.stacks(offer.result())).append("\n")
                                .append(CompanionClient.label("observed",
                                        java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm").format(when),
                                        value.get("x").getAsInt(), value.get("z").getAsInt()));
                    } else if (entry.getKey().startsWith("barter/")) {
                        // substring(7) strips the 7-character barter/ prefix; tryParse returns
                        // null for a malformed identifier, and that note is skipped.
                        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(entry.getKey().substring(7));
                        if (id != null) text = new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(id)).getHoverName();
                    }
                } catch (RuntimeException ignored) {}
                if (text != null) contents.addChild(new MultiLineTextWidget(text, font).setMaxWidth(rowWidth));
            }
        // The viewport is at least 24 pixels tall, even when the content area is smaller.
        ScrollableLayout scroll = new ScrollableLayout(minecraft, contents,
                Math.max(24, contentBottom - contentTop), ScrollableLayout.ReserveStrategy.RIGHT);
        scroll.setPosition(contentX + 8, contentTop);
        scroll.arrangeElements();
        scroll.visitWidgets(this::addRenderableWidget);
    }

    /**
     * The notebook does not pause a single-player game while it is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
