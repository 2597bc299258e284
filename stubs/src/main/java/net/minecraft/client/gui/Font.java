// Stand-in for Minecraft's Font: only what Sanctuary calls.
package net.minecraft.client.gui;

import net.minecraft.util.FormattedCharSequence;
import net.minecraft.network.chat.FormattedText;
import java.util.List;
import java.util.ArrayList;

public class Font {
    /** Draw mode of world text. */
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
    /** Every glyph is taken as 6 pixels wide and lines as 9 pixels high. */
    public final int lineHeight = 9;
    public int width(String text) { return text == null ? 0 : text.length() * 6; }
    public int width(FormattedText text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(text.text()); }
    public String plainSubstrByWidth(String text, int width) { return text.substring(0, Math.min(text.length(), Math.max(0, width / 6))); }
    public FormattedText substrByWidth(FormattedText text, int width) { String s = plainSubstrByWidth(text.getString(), width); return () -> s; }
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : getSplitter().splitLines(text, width, net.minecraft.network.chat.Style.EMPTY)) lines.add(FormattedCharSequence.of(line));
        return lines;
    }
    public int wordWrapHeight(FormattedText text, int width) { return split(text, width).size() * lineHeight; }
    public StringSplitter getSplitter() { return new StringSplitter(); }
    /** Breaks text into lines no wider than the width, at spaces where possible. */
    public static final class StringSplitter {
        public List<FormattedText> splitLines(FormattedText text, int width, net.minecraft.network.chat.Style style) {
            List<FormattedText> lines = new ArrayList<>();
            // Unlike the game's splitter, which measures each glyph, lines break by character
            // count here: width 100 allows 16 characters, and any width under 6 still allows one.
            int max = Math.max(1, width / 6);
            for (String paragraph : text.getString().split("\n", -1)) {
                String rest = paragraph;
                while (rest.length() > max) {
                    int cut = rest.lastIndexOf(' ', max);
                    if (cut <= 0) cut = max;
                    String line = rest.substring(0, cut);
                    lines.add(() -> line);
                    rest = rest.substring(cut).stripLeading();
                }
                String last = rest;
                lines.add(() -> last);
            }
            return lines;
        }
    }
}
