/*
 * Adds one heading row to a layout: a 9x9 icon, whose tooltip repeats the title, followed by the
 * title as wrapping text.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.ImageWidget;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;

public final class AptitudeHeading {
    private AptitudeHeading() {}

    public static void add(LinearLayout section, int width, Font font,
                           String icon, Component title) {
        LinearLayout row = section.addChild(LinearLayout.horizontal().spacing(4));
        row.defaultCellSetting().alignVerticallyMiddle();
        row.addChild(ImageWidget.texture(9, 9, SanctuaryMod.id(
                "textures/gui/aptitudes/" + icon + ".png"), 9, 9))
                .setTooltip(Tooltip.create(title));
        // Subtracts 13 for the 9-pixel icon plus 4 pixels of spacing; for a width of 100, the text
        // wraps at 87. The minimum of 1 keeps narrow widths positive.
        row.addChild(new MultiLineTextWidget(title, font).setMaxWidth(Math.max(1, width - 13)));
    }
}
