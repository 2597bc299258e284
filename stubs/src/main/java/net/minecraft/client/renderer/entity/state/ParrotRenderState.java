// Stand-in for Minecraft's ParrotRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class ParrotRenderState extends LivingEntityRenderState {
    public net.minecraft.client.model.animal.parrot.ParrotModel.Pose pose;
}
