/*
 * Draws the front and back text of a sign render state, each side under its own transformation
 * pushed onto and popped from the pose stack. Each of four lines is centered and limited to its
 * first wrapped segment.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.AbstractSignRenderer;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.entity.SignText;

final class HeadCosmeticSignText {

    private HeadCosmeticSignText() {
    }

    /**
     * Each side gets its own push and pop, so the front transformation does not carry over into
     * the back.
     */
    static void submit(SignRenderState state, PoseStack pose, SubmitNodeCollector collector) {
        pose.pushPose();
        pose.mulPose(state.transformations.frontText());
        side(state, state.frontText, pose, collector);
        pose.popPose();
        pose.pushPose();
        pose.mulPose(state.transformations.backText());
        side(state, state.backText, pose, collector);
        pose.popPose();
    }

    private static void side(
            SignRenderState state,
            SignText text,
            PoseStack pose,
            SubmitNodeCollector collector) {
        // A missing side draws nothing.
        if (text == null) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        List<Component> lines = text.getMessages(state.isTextFilteringEnabled);
        int color = text.hasGlowingText()
                ? text.getColor().getTextColor()
                : AbstractSignRenderer.getDarkColor(text);
        for (int line = 0; line < 4; line++) {
            List<FormattedCharSequence> wrapped = font.split(lines.get(line), state.maxTextLineWidth);
            if (wrapped.isEmpty()) {
                continue;
            }
            // Text wider than maxTextLineWidth keeps only its first wrapped segment, and empty
            // splits are skipped.
            FormattedCharSequence value = wrapped.getFirst();
            // Glowing text uses the fixed light 15728880 and its own color, while other text uses
            // the darkened color and the state's light; the alpha byte is forced opaque.
            collector.submitText(
                    pose,
                    -font.width(value) / 2.0F,
                    line * state.textLineHeight - 2 * state.textLineHeight,
                    value,
                    false,
                    Font.DisplayMode.NORMAL,
                    text.hasGlowingText() ? 15728880 : state.lightCoords,
                    color | 0xFF000000,
                    0,
                    0);
        }
    }
}
