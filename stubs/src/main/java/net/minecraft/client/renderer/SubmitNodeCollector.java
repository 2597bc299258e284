// Stand-in for Minecraft's SubmitNodeCollector: only what Sanctuary calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public interface SubmitNodeCollector {
    /** Custom vertices written when the frame is drawn. */
    interface CustomGeometryRenderer { void render(PoseStack.Pose pose, VertexConsumer buffer); }
    void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer);
    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, Identifier texture, int light, int overlay, int outline);
    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode, int light, int color, int background, int outline);
}
