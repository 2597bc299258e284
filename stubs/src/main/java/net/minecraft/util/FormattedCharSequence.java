// Stand-in for Minecraft's FormattedCharSequence: only what Sanctuary calls.
package net.minecraft.util;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";
    /** The plain characters of the sequence. */
    String text();
    static FormattedCharSequence of(net.minecraft.network.chat.FormattedText text) { return text::getString; }
}
