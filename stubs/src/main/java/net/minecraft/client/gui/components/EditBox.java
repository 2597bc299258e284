// Stand-in for Minecraft's EditBox: only what Sanctuary calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Font;
import java.util.function.Predicate;
import java.util.function.Consumer;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;
    private boolean editable = true;
    public EditBox(Font font, int width, int height, Component message) { this(font, 0, 0, width, height, message); }
    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }
    public String getValue() { return value; }
    /**
     * Unlike the game's box, the cursor is not moved to the end after a new value is set.
     */
    public void setValue(String value) { if (!filter.test(value)) return; this.value = value.length() > maxLength ? value.substring(0, maxLength) : value; if (responder != null) responder.accept(this.value); }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; if (value.length() > maxLength) setValue(value.substring(0, maxLength)); }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setEditable(boolean editable) { this.editable = editable; }
    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    @Override protected void updateWidgetNarration(NarrationElementOutput output) { }
    private int cursor;
    public int getCursorPosition() { return cursor; }
    /**
     * select is ignored and no selection is kept, unlike the game's box.
     */
    public void moveCursorTo(int position, boolean select) { cursor = Math.clamp(position, 0, getValue().length()); }
}
