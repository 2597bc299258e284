/*
 * Lists a companion trade view's options with cost and result, and each choose button passes the
 * view's token and option index to CompanionClient.action. While a choice is pending every button
 * is disabled; accept then closes the screen on a completion or quote message, or re-enables the
 * buttons on any other non-empty message. tick closes the screen once System.nanoTime reaches the
 * deadline, and rebuilds after that point leave every button disabled.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.companion.CompanionTrades;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Scrollable menu of companion trade options that closes when its offer expires. */
public final class CompanionChoiceScreen extends BlocodexFrame {
    private final CompanionTrades.View view;
    /**
     * Absolute System.nanoTime value, compared directly with the current time rather than used as
     * a duration.
     */
    private final long expires;
    private boolean pending;

    public CompanionChoiceScreen(Screen parent, CompanionTrades.View view, long until) {
        super(parent);
        this.view = view;
        expires = until;
    }

    public void accept(String message) {
        // These four messages close the screen only while a choice is pending; otherwise they,
        // like any non-empty message, clear pending and rebuild. Empty messages change nothing.
        if (pending && (message.equals("trade_done") || message.equals("activated")
                || message.equals("quote_expired") || message.equals("price_changed"))) {
            CompanionClient.finishChoice();
            onClose();
            return;
        }
        if (!message.isEmpty()) {
            pending = false;
            rebuildWidgets();
        }
    }

    /**
     * Joins entries as name × count with " + ", skipping counts below 1 and unparseable ids; stone
     * × 2, dirt × 0 and stick × 1 give "Stone × 2 + Stick × 1".
     */
    public static Component stacks(List<CompanionTrades.StackView> stacks) {
        MutableComponent result = Component.empty();
        boolean first = true;
        for (CompanionTrades.StackView stack : stacks) {
            if (stack.count() < 1) continue;
            Identifier id = Identifier.tryParse(stack.item());
            if (id == null) continue;
            if (!first) result.append(" + ");
            first = false;
            result.append(new ItemStack(BuiltInRegistries.ITEM.getValue(id)).getHoverName())
                    .append(" × " + stack.count());
        }
        return result;
    }

    protected void init() {
        initFrame("progress");
        int rowWidth = contentWidth - 28;
        LinearLayout contents = LinearLayout.vertical().spacing(10);
        contents.addChild(new MultiLineTextWidget(CompanionClient.label("menu." + view.kind()), font).setMaxWidth(rowWidth));
        if (!CompanionClient.message.isEmpty()) {
            contents.addChild(new MultiLineTextWidget(CompanionClient.label(CompanionClient.message), font).setMaxWidth(rowWidth));
        }
        for (int i = 0; i < view.options().size(); i++) {
            int selection = i;
            CompanionTrades.Option option = view.options().get(i);
            LinearLayout row = contents.addChild(LinearLayout.vertical().spacing(4));
            MutableComponent label = stacks(option.cost()).copy();
            // The arrow is added only when there is a cost, so a free option shows just its
            // result.
            if (!option.cost().isEmpty()) label.append(" → ");
            label.append(stacks(option.result()));
            row.addChild(new MultiLineTextWidget(label, font).setMaxWidth(rowWidth));
            // Labels number options from 1 and show stock, while the captured selection stays
            // zero-based.
            Button button = row.addChild(Button.builder(CompanionClient.label("choose", i + 1, option.stock()), press -> {
                pending = true;
                CompanionClient.action("choose/" + view.token(), selection);
                rebuildWidgets();
            }).width(Math.min(300, rowWidth)).build());
            button.active = !pending && option.stock() > 0 && System.nanoTime() < expires;
        }
        ScrollableLayout scroll = new ScrollableLayout(minecraft, contents,
                Math.max(24, contentBottom - contentTop), ScrollableLayout.ReserveStrategy.RIGHT);
        scroll.setPosition(contentX + 8, contentTop);
        scroll.arrangeElements();
        scroll.visitWidgets(this::addRenderableWidget);
    }

    @Override
    public void tick() {
        if (System.nanoTime() >= expires) onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
