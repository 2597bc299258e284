/*
 * Builds a client tooltip for food items that draws a hunger row and a saturation row of icons,
 * where each icon is first drawn in a dim tint for the full amount and then overdrawn in white for
 * the part the player would actually gain. When some of the food would go unused, a third label
 * line is added. append decides whether to swap in a Data component and folds any existing tooltip
 * component inside it. The constructor turns that component into a client component, and the size
 * and extract methods lay the icon rows out above it, always offset by rowsHeight() plus 2 pixels.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.food.FoodPreview;
import fr.ixrerix.sanctuary.food.FoodSync;

import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FoodDetailsTooltip implements ClientTooltipComponent {
    /**
     * Saturation icon sheet: icon picks one of four 9-pixel frames at u 0, 9, 18 or 27 from this
     * 256x256 texture.
     */
    private static final Identifier SATURATION =
            SanctuaryMod.id("textures/gui/food_details.png");

    public record Data(
            float food,
            float saturation,
            float foodGain,
            float saturationGain,
            Optional<TooltipComponent> original
    ) implements TooltipComponent {
        /**
         * The 0.01 tolerance absorbs float rounding; e.g. food 6 with foodGain 4 overflows, while
         * foodGain 5.995 does not.
         */
        public boolean overflow() {
            return foodGain + 0.01F < food || saturationGain + 0.01F < saturation;
        }
    }

    private final Data data;
    private final ClientTooltipComponent original;

    public FoodDetailsTooltip(final Data data) {
        this.data = data;
        // Null when there was no wrapped component; every size and draw method checks for that.
        this.original = data.original().map(ClientTooltipComponent::create).orElse(null);
    }

    public static Optional<TooltipComponent> append(
            final ItemStack stack, final Optional<TooltipComponent> original
    ) {
        // Any failed gate hands back the caller's component untouched, so unknown foods keep their
        // normal tooltip.
        if (!ProgressionClient.active()
                || !FoodDetailsClient.options().tooltips
                || !FoodKnowledgeClient.knows(stack)) return original;
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) return original;
        FoodSync.State state = FoodDetailsClient.current();
        float hunger = food.nutrition();
        float saturation = food.saturation();
        float hungerGain = hunger;
        float saturationGain = saturation;
        // Without a synced state, gains equal the raw totals, so no icons dim and overflow() stays
        // false. With a state, only saturation is scaled, by the stew multiplier for mushroom stew
        // or the general food multiplier. Gains come from the preview only if the player is below
        // capacity or the item can always be eaten; otherwise both are zero and every icon draws
        // dim.
        if (state != null) {
            saturation *= stack.is(Items.MUSHROOM_STEW)
                    ? state.stewMultiplier()
                    : state.foodMultiplier();
            FoodPreview preview = state.preview(stack);
            boolean accepted = state.food() < state.capacity() || food.canAlwaysEat();
            hungerGain = accepted ? preview.foodGain() : 0.0F;
            saturationGain = accepted ? preview.saturationGain() : 0.0F;
        }
        return Optional.of(new Data(
                hunger, saturation, hungerGain, saturationGain, original
        ));
    }

    private int rowsHeight() {
        // Two 12-pixel rows make 24; the overflow label at y+25 needs 10 more.
        return data.overflow() ? 34 : 24;
    }

    private int labelWidth(final Font font) {
        return Math.max(
                font.width(FoodDetailsClient.label("food_icons")),
                font.width(FoodDetailsClient.label("saturation_icons"))
        );
    }

    @Override
    public int getHeight(final Font font) {
        // The extra 2 is the same gap that extractText and extractImage leave before the wrapped
        // component.
        return rowsHeight() + (original == null ? 0 : original.getHeight(font) + 2);
    }

    @Override
    public int getWidth(final Font font) {
        // One icon per two points, capped at 20 points (10 icons); e.g. food 7 gives ceil(3.5) = 4
        // icons. max(1, …) reserves room for the single empty icon row() draws at zero.
        int icons = (int) Math.ceil(
                Math.min(20.0F, Math.max(data.food(), data.saturation())) / 2.0F
        );
        int width = labelWidth(font) + 6 + Math.max(1, icons) * 9;
        if (data.overflow()) {
            width = Math.max(width, font.width(FoodDetailsClient.label("unused")));
        }
        return Math.max(width, original == null ? 0 : original.getWidth(font));
    }

    @Override
    public boolean showTooltipWithItemInHand() {
        return original != null && original.showTooltipWithItemInHand();
    }

    @Override
    public void extractText(final GuiGraphicsExtractor g, final Font font, final int x, final int y) {
        g.text(font, FoodDetailsClient.label("food_icons"), x, y + 1, 0xFFAA_AAAA, true);
        g.text(font, FoodDetailsClient.label("saturation_icons"), x, y + 13, 0xFFFF_CC55, true);
        if (data.overflow()) {
            g.text(font, FoodDetailsClient.label("unused"), x, y + 25, 0xFF77_7777, true);
        }
        if (original != null) {
            original.extractText(g, font, x, y + rowsHeight() + 2);
        }
    }

    @Override
    public void extractImage(
            final Font font,
            final int x,
            final int y,
            final int width,
            final int height,
            final GuiGraphicsExtractor g
    ) {
        // Must match the label width plus 6-pixel gap used in getWidth so the icons line up with
        // the measured width.
        int start = x + labelWidth(font) + 6;
        row(g, start, y, data.food(), data.foodGain(), false);
        row(g, start, y + 12, data.saturation(), data.saturationGain(), true);
        if (original != null) {
            original.extractImage(
                    font, x, y + rowsHeight() + 2, width, original.getHeight(font), g
            );
        }
    }

    private static void row(
            final GuiGraphicsExtractor g,
            final int x,
            final int y,
            final float total,
            final float gain,
            final boolean saturation
    ) {
        // Uses the same count formula as getWidth. A zero total draws one dim empty hunger sprite,
        // even on the saturation row.
        int count = (int) Math.ceil(Math.min(20.0F, total) / 2.0F);
        if (count == 0) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("hud/food_empty"), x, y, 9, 9, 0xFF55_5555);
            return;
        }
        for (int i = 0; i < count; i++) {
            // amount is icon i's own fill and effective is the gained share clamped to it; e.g.
            // total 5, gain 3 gives icon 0 (1, 1), icon 1 (1, 0.5) and icon 2 (0.5, 0), so the
            // last icon stays only dim.
            float amount = Math.min(1.0F, total / 2.0F - i);
            float effective = Math.clamp(gain / 2.0F - i, 0.0F, amount);
            icon(g, x + i * 9, y, amount, saturation, 0xFF55_5555);
            if (effective > 0.0F) icon(g, x + i * 9, y, effective, saturation, 0xFFFF_FFFF);
        }
    }

    private static void icon(
            final GuiGraphicsExtractor g,
            final int x,
            final int y,
            final float amount,
            final boolean saturation,
            final int tint
    ) {
        if (saturation) {
            // Frame thresholds: a full icon takes 27, above half 18, above a quarter 9, else 0;
            // e.g. 0.6 takes 18.
            int u = amount >= 1.0F ? 27 : amount > 0.5 ? 18 : amount > 0.25 ? 9 : 0;
            g.blit(RenderPipelines.GUI_TEXTURED, SATURATION, x, y, u, 0.0F, 9, 9, 256, 256, tint);
        } else {
            // Hunger icons reuse the vanilla HUD sprites, full above half and half otherwise.
            g.blitSprite(
                    RenderPipelines.GUI_TEXTURED,
                    Identifier.withDefaultNamespace("hud/food_" + (amount > 0.5 ? "full" : "half")),
                    x,
                    y,
                    9,
                    9,
                    tint
            );
        }
    }
}
