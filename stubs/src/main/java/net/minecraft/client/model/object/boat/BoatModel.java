// Stand-in for Minecraft's BoatModel: only what Sanctuary calls.
package net.minecraft.client.model.object.boat;

public class BoatModel extends net.minecraft.client.model.EntityModel<net.minecraft.client.renderer.entity.state.BoatRenderState> {
    public BoatModel(net.minecraft.client.model.geom.ModelPart root) { super(root); }
}
