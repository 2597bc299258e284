/*
 * Draws the word sanctuary as nine glyphs in the alt font between gray brackets, with a highlight
 * that sweeps back and forth across the letters on wall-clock time.
 */
package fr.ixrerix.sanctuary.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

public final class LoadingGlyphs {
    private static final Component[] GLYPHS = "sanctuary".chars().mapToObj(c -> Component
            .literal(Character.toString(c))
            .withStyle(style -> style.withFont(new FontDescription.Resource(
                    Identifier.withDefaultNamespace("alt"))))).toArray(Component[]::new);
    private static final Component LEFT = Component.literal("["), RIGHT = Component.literal("]");

    private LoadingGlyphs() {}

    public static void render(GuiGraphicsExtractor graphics, Font font, int centerX, int y) {
        // Milliseconds modulo 3200, divided by 200, give 0 up to 16; head rises to 8 and falls
        // back, so one sweep there and back takes 3.2 seconds.
        double travel = Math.floorMod(System.nanoTime() / 1_000_000L, 3_200L) / 200.0;
        double head = travel <= 8 ? travel : 16 - travel;
        graphics.centeredText(font, LEFT, centerX - 60, y, 0xFF777777);

        for (int i = 0; i < GLYPHS.length; i++) {
            double light = Math.max(0, 1 - Math.abs(i - head) / 2);
            // Glyphs within 2 of the head brighten quadratically from 88 to 240; at head 3.5,
            // glyph 4 has light 0.75 and shade 88 + 85 = 173.
            int shade = 88 + (int) (152 * light * light);
            graphics.centeredText(font, GLYPHS[i], centerX + (i - 4) * 12, y,
                    0xFF000000 | shade << 16 | shade << 8 | shade);
        }

        graphics.centeredText(font, RIGHT, centerX + 60, y, 0xFF777777);
    }
}
