/*
 * Draws a plan as a top-down picture of its columns, in the widget's background. The constructor
 * walks every plan cell once, keeping per column (z * columns + x) the highest non-air block and
 * storing its shaded map color. Rendering only scales and centres that precomputed grid, so a
 * widget must be rebuilt for a changed plan.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.plans.BuildPlan;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Top-down picture of a plan: each column shows the map color of its highest block, darker where
 * that block sits lower, scaled to fit the widget with its proportions kept.
 */
final class PlanThumbnail extends AbstractWidget {
    /**
     * columns follows the plan's x extent, rows its z extent.
     */
    private final int columns, rows;
    /**
     * 0 marks a column with no block; stored colors always carry full alpha, so they are never 0.
     */
    private final int[] colors;

    PlanThumbnail(int width, int height, BuildPlan plan) {
        super(0, 0, width, height, Component.literal(plan.name()));
        columns = plan.width();
        rows = plan.depth();
        colors = new int[columns * rows];
        // -1 lets a block at y 0 count as a top.
        int[] tops = new int[columns * rows];
        java.util.Arrays.fill(tops, -1);
        for (BuildPlan.Cell cell : plan.cells()) {
            if (cell.state().isAir()) continue;
            int i = cell.pos().getZ() * columns + cell.pos().getX();
            // Cells may come in any order; at an equal height the first one seen stays.
            if (cell.pos().getY() <= tops[i]) continue;
            tops[i] = cell.pos().getY();
            int rgb = cell.state().getBlock().defaultMapColor().col;
            // Lower tops are shaded down to half brightness at the plan's floor.
            float shade = 0.5F + 0.5F * (cell.pos().getY() + 1) / Math.max(1, plan.height());
            colors[i] = 0xFF000000 | (int) ((rgb >> 16 & 255) * shade) << 16
                    | (int) ((rgb >> 8 & 255) * shade) << 8 | (int) ((rgb & 255) * shade);
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0x60000000);
        if (columns == 0 || rows == 0) return;
        // Leaves 2 pixels each side; a 100 by 60 widget and a 16 by 8 plan give min(96 / 16, 56 /
        // 8) = 6.
        float scale = Math.min((getWidth() - 4) / (float) columns, (getHeight() - 4) / (float) rows);
        // In that example the picture is 96 pixels wide, so it starts (100 - 96) / 2 = 2 pixels
        // in.
        int left = getX() + (getWidth() - Math.round(columns * scale)) / 2;
        int top = getY() + (getHeight() - Math.round(rows * scale)) / 2;
        for (int z = 0; z < rows; z++) for (int x = 0; x < columns; x++) {
            int color = colors[z * columns + x];
            if (color == 0) continue;
            int x0 = left + Math.round(x * scale), y0 = top + Math.round(z * scale);
            // Math.max keeps each column at least one pixel when the scale is below 1.
            graphics.fill(x0, y0, Math.max(x0 + 1, left + Math.round((x + 1) * scale)),
                    Math.max(y0 + 1, top + Math.round((z + 1) * scale)), color);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        defaultButtonNarrationText(narration);
    }
}
