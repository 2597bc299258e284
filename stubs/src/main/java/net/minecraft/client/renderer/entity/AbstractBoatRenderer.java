// Stand-in for Minecraft's AbstractBoatRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.resources.Identifier;

public abstract class AbstractBoatRenderer extends EntityRenderer<net.minecraft.world.entity.vehicle.boat.AbstractBoat, net.minecraft.client.renderer.entity.state.BoatRenderState> {
    protected final Identifier texture;
    public AbstractBoatRenderer(EntityRendererProvider.Context context, Identifier texture) { super(context); this.texture = texture; shadowRadius = 0.8F; }
    @Override public BoatRenderState createRenderState() { return new BoatRenderState(); }
    protected abstract EntityModel<BoatRenderState> model();
    protected void submitTypeAdditions(BoatRenderState state, PoseStack pose, SubmitNodeCollector collector, int light) { }
}
