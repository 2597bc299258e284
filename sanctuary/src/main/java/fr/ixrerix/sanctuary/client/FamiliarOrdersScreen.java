/*
 * Opens a menu of familiar commands. Four order buttons in a two-by-two grid send their action
 * through FamiliarClient and close the menu. Other buttons send "duel_open", open the main
 * familiar screen through FamiliarClient.open, or request a refresh and then open the experience
 * screen with this menu as its parent.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.familiar.FamiliarBattle;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;

public final class FamiliarOrdersScreen extends Screen {
    public FamiliarOrdersScreen() {
        super(FamiliarBattle.label("orders_key"));
    }

    @Override
    protected void init() {
        int w = Math.min(280, width - 24);
        int x = (width - w) / 2;
        // Centres a block up to 148 pixels tall but never starts above y = 30. extractRenderState
        // repeats this formula to place the title 18 pixels above it.
        int y = Math.max(30, (height - 148) / 2);
        int half = (w - 4) / 2;
        String[] commands = {"follow", "engage", "protect", "recall"};
        for (int i = 0; i < commands.length; i++) {
            String action = commands[i];
            addRenderableWidget(Button.builder(FamiliarBattle.label(action), b -> {
                FamiliarClient.action(action);
                onClose();
            }).bounds(x + i % 2 * (half + 4), y + i / 2 * 24, half, 20).build());
        }
        addRenderableWidget(Button.builder(FamiliarBattle.label("duel.title"),
                b -> FamiliarClient.action("duel_open"))
                .bounds(x, y + 56, half, 20).build());
        addRenderableWidget(Button.builder(FamiliarBattle.label("title"), b -> FamiliarClient.open(this))
                .bounds(x + half + 4, y + 56, half, 20).build());
        addRenderableWidget(Button.builder(FamiliarBattle.label("xp.title"), b -> {
            // Sent before the screen opens, so a reply can fill in the view that the experience
            // screen reads.
            FamiliarClient.action("refresh");
            minecraft.gui.setScreen(new FamiliarExperienceScreen(this));
        }).bounds(x, y + 80, w, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(x, y + 112, w, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float partial) {
        super.extractRenderState(g, x, y, partial);
        int top = Math.max(30, (height - 148) / 2);
        g.text(font, title, (width - font.width(title)) / 2, top - 18, 0xFFFFFFFF, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
