// Stand-in for Minecraft's EntityModel: only what Sanctuary calls.
package net.minecraft.client.model;

import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public abstract class EntityModel<T extends net.minecraft.client.renderer.entity.state.EntityRenderState> extends Model<T> {
    protected EntityModel(ModelPart root) { this(root, net.minecraft.client.renderer.rendertype.RenderTypes::entityCutoutNoCull); }
    protected EntityModel(ModelPart root, Function<Identifier, RenderType> renderType) { super(root, renderType); }
}
