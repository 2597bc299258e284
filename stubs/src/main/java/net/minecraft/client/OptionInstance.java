// Stand-in for Minecraft's OptionInstance: only what Sanctuary calls.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.components.Tooltip;
import com.mojang.serialization.Codec;
import java.util.function.Function;
import java.util.function.Consumer;
import java.util.List;

public final class OptionInstance<T> {
    public interface TooltipSupplier<T> { Tooltip apply(T value); }
    public interface CaptionBasedToString<T> { Component toString(Component caption, T value); }
    public interface ValueSet<T> { }
    /** Values picked from a fixed list. */
    public record Enum<T>(List<T> values, Codec<T> codec) implements ValueSet<T> { }
    /** Whole numbers from min to max inclusive. */
    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> { }
    private final String caption;
    private final TooltipSupplier<T> tooltip;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;
    /**
     * The toString argument is dropped here; the game uses it to label the option's button.
     */
    public OptionInstance(String caption, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString, ValueSet<T> values, T initial, Consumer<T> onValueUpdate) { this.caption = caption; this.tooltip = tooltip; this.values = values; this.value = initial; this.onValueUpdate = onValueUpdate; }
    public static OptionInstance<Boolean> createBoolean(String caption, boolean initial) { return createBoolean(caption, noTooltip(), initial, v -> { }); }
    public static OptionInstance<Boolean> createBoolean(String caption, boolean initial, Consumer<Boolean> onValueUpdate) { return createBoolean(caption, noTooltip(), initial, onValueUpdate); }
    public static OptionInstance<Boolean> createBoolean(String caption, TooltipSupplier<Boolean> tooltip, boolean initial, Consumer<Boolean> onValueUpdate) { return new OptionInstance<>(caption, tooltip, (c, v) -> c, new Enum<>(List.of(true, false), Codec.BOOL), initial, onValueUpdate); }
    public static <T> TooltipSupplier<T> noTooltip() { return value -> null; }
    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component text) { Tooltip tooltip = Tooltip.create(text); return value -> tooltip; }
    public String caption() { return caption; }
    public T get() { return value; }
    /** Sets the value and tells the owner, as the widget does when the player changes it. */
    public void set(T value) { this.value = value; onValueUpdate.accept(value); }
}
