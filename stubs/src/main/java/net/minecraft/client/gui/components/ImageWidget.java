// Stand-in for Minecraft's ImageWidget: only what Sanctuary calls.
package net.minecraft.client.gui.components;

import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public abstract class ImageWidget extends AbstractWidget {
    protected ImageWidget(int x, int y, int width, int height) { super(x, y, width, height, CommonComponents.EMPTY); }
    public static ImageWidget texture(int width, int height, Identifier texture, int textureWidth, int textureHeight) {
        // The texture and its size are ignored and nothing is drawn.
        return new ImageWidget(0, 0, width, height) { @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { } };
    }
    @Override protected void updateWidgetNarration(NarrationElementOutput output) { }
}
