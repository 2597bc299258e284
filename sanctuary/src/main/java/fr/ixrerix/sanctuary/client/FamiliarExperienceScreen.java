/*
 * Shows the familiar's stored experience, level, bonuses, health and a progress bar, with four
 * buttons that ask FamiliarClient to move experience between the player and the familiar. init
 * lays out the buttons and sets whether each is enabled from the shared FamiliarClient.bond and
 * FamiliarClient.view. extractRenderState reads those same static fields on every frame, so the
 * text changes without a rebuild. accept is the hook for incoming data: it rebuilds the widgets
 * when a button press is waiting for a reply or when the data snapshot has changed since the last
 * init.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.familiar.FamiliarBond;
import fr.ixrerix.sanctuary.familiar.FamiliarLevels;
import fr.ixrerix.sanctuary.familiar.FamiliarNetwork;
import fr.ixrerix.sanctuary.familiar.FamiliarProfile;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class FamiliarExperienceScreen extends Screen {
    private final Screen parent;
    /**
     * Holds the key() value from the last init, so accept can tell whether the button-relevant
     * data has changed.
     */
    private String structure = "";
    /**
     * Set by any action button. It forces the next accept to rebuild even when the key is
     * unchanged, which restores the button that was disabled on click.
     */
    private boolean awaitingReply;
    private int x;
    private int y;
    private int w;

    public FamiliarExperienceScreen(Screen parent) {
        super(FamiliarBattle.label("xp.title"));
        this.parent = parent;
    }

    /**
     * Joins the bond id, stored xp, player xp and lock flag, for example "id/120/300/false". It is
     * empty when there is no bond and ends after the stored xp when there is no view.
     */
    private String key() {
        return FamiliarClient.bond == null ? "" : FamiliarClient.bond.id() + "/" + FamiliarClient.bond.storedXp()
                + "/" + (FamiliarClient.view == null ? "" : FamiliarClient.view.playerXp() + "/"
                + FamiliarClient.view.xpLocked());
    }

    public void accept() {
        // Both flags are computed before awaitingReply is cleared, because rebuildWidgets runs
        // init, which overwrites structure.
        boolean refresh = awaitingReply || !key().equals(structure);
        awaitingReply = false;
        if (refresh) rebuildWidgets();
    }

    @Override
    protected void init() {
        structure = key();
        // Caps the width at 360 and keeps a 12-pixel margin on each side. For example, a 300-wide
        // screen gives w = 276 and x = 12.
        w = Math.min(360, width - 24);
        x = (width - w) / 2;
        // Centres the block vertically but never starts above y = 24.
        y = Math.max(24, (height - 204) / 2);
        FamiliarBond bond = FamiliarClient.bond;
        FamiliarNetwork.View view = FamiliarClient.view;
        if (bond != null && view != null) {
            long xp = bond.storedXp();
            long next = FamiliarLevels.next(xp);
            long previous = FamiliarLevels.previous(xp);
            // Splits the width into two columns with a 4-pixel gap between them.
            int half = (w - 4) / 2;
            // Every action is disabled while the view reports experience as locked. Deposit also
            // needs the player to hold at least the amount shown on the button.
            add("deposit", FamiliarBattle.label("xp.deposit", next), x, y + 105, half,
                    !view.xpLocked() && view.playerXp() >= next);
            add("withdraw", FamiliarBattle.label("xp.withdraw", previous), x + half + 4, y + 105, half,
                    !view.xpLocked() && previous > 0L);
            add("deposit_all", FamiliarBattle.label("xp.deposit_all"), x, y + 129, half,
                    !view.xpLocked() && view.playerXp() > 0L);
            add("withdraw_all", FamiliarBattle.label("xp.withdraw_all"), x + half + 4, y + 129, half,
                    !view.xpLocked() && xp > 0L);
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(x, y + 178, w, 20).build());
    }

    /**
     * A click marks a reply as pending, sends the action and disables this button so it cannot be
     * pressed again before the rebuild.
     */
    private void add(String action, Component label, int x, int y, int w, boolean enabled) {
        Button button = addRenderableWidget(Button.builder(label, b -> {
            awaitingReply = true;
            FamiliarClient.experience(action);
            b.active = false;
        }).bounds(x, y, w, 20).build());
        // Applied after building, so a button can start inactive.
        button.active = enabled;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        super.extractRenderState(g, mx, my, partial);
        g.text(font, title, x, y, 0xFFFFFFFF, false);
        FamiliarBond b = FamiliarClient.bond;
        FamiliarProfile p = FamiliarClient.profile;
        FamiliarNetwork.View view = FamiliarClient.view;
        if (b == null || p == null || view == null) {
            g.text(font, FamiliarBattle.label("unavailable"), x, y + 22, 0xFFFFFFFF, false);
            return;
        }
        long xp = b.storedXp();
        g.text(font, FamiliarBattle.label("xp.level", FamiliarLevels.level(xp),
                FamiliarLevels.rarity(p.rarity(), xp).label()), x, y + 20, 0xFFFFFF55, false);
        g.text(font, FamiliarBattle.label("xp.stored", xp, view.playerXp()), x, y + 34, 0xFFFFFFFF, false);
        // The bonuses are the level times 2.5 and times 1.25. For example, level 4 shows "10" and
        // "5".
        g.text(font, FamiliarBattle.label("xp.bonuses", number(FamiliarLevels.level(xp) * 2.5),
                number(FamiliarLevels.level(xp) * 1.25)), x, y + 48, 0xFFFFFFFF, false);
        g.text(font, FamiliarBattle.label("health_value", number(FamiliarLevels.current(b)),
                number(FamiliarLevels.maximum(p, b))), x, y + 62, 0xFFFFFFFF, false);
        // floor and next are the xp thresholds of the current and the following level. The bar is
        // filled in proportion: with floor 100, next 200, xp 150 and w 360, fill = 180.
        long floor = FamiliarLevels.xpAt(FamiliarLevels.level(xp));
        long next = FamiliarLevels.xpAt(FamiliarLevels.level(xp) + 1);
        RenderPipeline pipeline = RenderPipelines.GUI_TEXTURED;
        g.blitSprite(pipeline, Identifier.withDefaultNamespace("hud/experience_bar_background"), x, y + 78, w, 5);
        int fill = (int) ((double) w * (xp - floor) / (next - floor));
        // Declares the whole sprite as w by 5 and draws only its leftmost fill pixels, so the
        // texture is cropped, not squeezed.
        if (fill > 0) g.blitSprite(pipeline, Identifier.withDefaultNamespace("hud/experience_bar_progress"),
                w, 5, 0, 0, x, y + 78, fill, 5);
        // The lock notice wins, then any server message (used as the label key), then the help
        // text.
        Component status = FamiliarBattle.label(view.xpLocked() ? "xp.locked"
                : view.message().isEmpty() ? "xp.help" : view.message());
        int lineY = y + 156;
        // Wraps to the panel width and stops before the Done button at y + 178, so at most three
        // lines are drawn, at offsets 156, 166 and 176.
        for (FormattedCharSequence line : font.split(status, w)) {
            if (lineY >= y + 178) break;
            g.text(font, line, x, lineY, 0xFFAAAAAA, false);
            lineY += 10;
        }
    }

    /**
     * Formats with two decimals in the French or US locale and then drops a trailing ",00" or
     * ".00". So 5.0 becomes "5", while 2.5 stays "2.50" (or "2,50").
     */
    public static String number(double value) {
        return String.format(FamiliarClient.french() ? Locale.FRANCE : Locale.US, "%.2f", value)
                .replaceAll("[,.]00$", "");
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing all screens.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
