// Stand-in for Minecraft's CycleButton: only what Sanctuary calls.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    public interface OnValueChange<T> { void onValueChange(CycleButton<T> button, T value); }
    private final List<T> values;
    private final Function<T, Component> labels;
    private final OnValueChange<T> onChange;
    private T value;
    /**
     * caption is ignored, so the message is only the value's label, whereas the game's button
     * shows the caption before the value.
     */
    private CycleButton(int x, int y, int width, int height, Component caption, List<T> values, T value, Function<T, Component> labels, OnValueChange<T> onChange) { super(x, y, width, height, labels.apply(value)); this.values = values; this.value = value; this.labels = labels; this.onChange = onChange; }
    public static <T> Builder<T> builder(Function<T, Component> labels, T initial) { return new Builder<>(labels, initial); }
    public void setValue(T value) { this.value = value; setMessage(labels.apply(value)); }
    /** Moves to the next value, wrapping round, and reports it. */
    @Override public void onPress(net.minecraft.client.input.InputWithModifiers input) { int i = values.indexOf(value); setValue(values.get((i + (input.hasShiftDown() ? values.size() - 1 : 1)) % values.size())); onChange.onValueChange(this, value); }
    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
    public static final class Builder<T> {
        private final Function<T, Component> labels;
        private final T initial;
        private List<T> values = List.of();
        Builder(Function<T, Component> labels, T initial) { this.labels = labels; this.initial = initial; }
        @SafeVarargs public final Builder<T> withValues(T... values) { this.values = List.of(values); return this; }
        public Builder<T> withValues(java.util.Collection<T> values) { this.values = List.copyOf(values); return this; }
        public CycleButton<T> create(int x, int y, int width, int height, Component caption, OnValueChange<T> onChange) { return new CycleButton<>(x, y, width, height, caption, values, initial, labels, onChange); }
    }
}
