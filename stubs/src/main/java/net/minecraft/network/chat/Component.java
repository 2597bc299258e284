// Stand-in for Minecraft's Component: chat text (literal or translatable) whose plain text is computed for real.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Builds literal or translatable components; the plain text is this component's contents followed
 * by each sibling's text, in order.
 */
public interface Component extends FormattedText, com.mojang.brigadier.Message {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text: this component's own text followed by its siblings'. */
    @Override
    default String getString() {
        // Unlike Minecraft, no language lookup happens here: a translation yields its key or
        // fallback, with its arguments in brackets.
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component sibling : getSiblings()) {
            copy.append(sibling.copy());
        }
        return copy;
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(new PlainTextContents(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
}
