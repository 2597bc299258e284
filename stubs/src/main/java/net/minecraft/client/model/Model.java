// Stand-in for Minecraft's Model: only what Sanctuary calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public abstract class Model<S> {
    protected final ModelPart root;
    protected final Function<Identifier, RenderType> renderType;
    protected Model(ModelPart root, Function<Identifier, RenderType> renderType) { this.root = root; this.renderType = renderType; }
    public final ModelPart root() { return root; }
    /**
     * Minecraft also resets every part's pose here.
     */
    public void setupAnim(S state) { }
    /**
     * Draws nothing; Minecraft renders the root part into the buffer.
     */
    public final void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) { }
    /** A model with no state of its own. */
    public static class Simple extends Model<net.minecraft.util.Unit> {
        public Simple(ModelPart root, Function<Identifier, RenderType> renderType) { super(root, renderType); }
    }
}
