// Stand-in for Minecraft's Style: colour and flags kept as given (nothing renders them).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Immutable style; each with-method returns a copy with one field changed.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false, null, null);

    private final Integer color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final ClickEvent clickEvent;
    private final FontDescription font;

    private Style(Integer color, boolean bold, boolean italic, boolean underlined, ClickEvent clickEvent, FontDescription font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.font = font;
    }

    public Integer getColor() {
        return color;
    }

    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic, underlined, clickEvent, font);
    }

    public Style withColor(ChatFormatting format) {
        return format.getColor() == null ? this : withColor(format.getColor());
    }

    /**
     * A null argument becomes false here, whereas Minecraft keeps null to mean unset and inherited
     * from the parent.
     */
    public Style withBold(Boolean value) {
        return new Style(color, Boolean.TRUE.equals(value), italic, underlined, clickEvent, font);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, Boolean.TRUE.equals(value), underlined, clickEvent, font);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, Boolean.TRUE.equals(value), clickEvent, font);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, bold, italic, underlined, event, font);
    }

    public Style withFont(FontDescription value) {
        return new Style(color, bold, italic, underlined, clickEvent, value);
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style out = this;
        for (ChatFormatting f : formats) {
            if (f == ChatFormatting.BOLD) out = out.withBold(true);
            else if (f == ChatFormatting.ITALIC) out = out.withItalic(true);
            else if (f == ChatFormatting.UNDERLINE) out = out.withUnderlined(true);
            else out = out.withColor(f);
        }
        return out;
    }
}
