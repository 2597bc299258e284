// Stand-in for Minecraft's GuiGraphicsExtractor: only what Sanctuary calls.
package net.minecraft.client.gui;

import org.joml.Matrix3x2fStack;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.world.item.ItemStack;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.Component;
import java.util.Optional;
import java.util.List;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int width;
    private final int height;
    /**
     * The no-argument form fixes the GUI at 320 by 240, whereas the game takes the window's scaled
     * size.
     */
    public GuiGraphicsExtractor() { this(320, 240); }
    public GuiGraphicsExtractor(int width, int height) { this.width = width; this.height = height; }
    public Matrix3x2fStack pose() { return pose; }
    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    /**
     * Every drawing, scissor and tooltip call below does nothing here, so no output is recorded,
     * unlike the game's class, which records them for rendering.
     */
    public void nextStratum() { }
    public void fill(int x0, int y0, int x1, int y1, int color) { }
    public void outline(int x, int y, int width, int height, int color) { }
    public void enableScissor(int x0, int y0, int x1, int y1) { }
    public void disableScissor() { }
    public void text(Font font, String text, int x, int y, int color) { }
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { }
    public void text(Font font, Component text, int x, int y, int color) { }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { }
    public void centeredText(Font font, String text, int x, int y, int color) { }
    public void centeredText(Font font, Component text, int x, int y, int color) { }
    public void textWithWordWrap(Font font, net.minecraft.network.chat.FormattedText text, int x, int y, int width, int color) { }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) { }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight, int color) { }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) { }
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) { }
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) { }
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, float alpha) { }
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int spriteWidth, int spriteHeight, int u, int v, int x, int y, int width, int height) { }
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int spriteWidth, int spriteHeight, int u, int v, int x, int y, int width, int height, int color) { }
    public void item(ItemStack stack, int x, int y) { }
    public void itemDecorations(Font font, ItemStack stack, int x, int y) { }
    public void setTooltipForNextFrame(Component text, int x, int y) { }
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { }
    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<?> image, int x, int y) { }
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) { }
    public void blitSprite(RenderPipeline pipeline, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, int x, int y, int width, int height) { }
    public void blitSprite(RenderPipeline pipeline, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, int x, int y, int width, int height, int color) { }
}
