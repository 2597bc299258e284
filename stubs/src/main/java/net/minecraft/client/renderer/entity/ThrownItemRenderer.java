// Stand-in for Minecraft's ThrownItemRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.entity;

/**
 * Draws nothing here, unlike Minecraft.
 */
public class ThrownItemRenderer<T extends net.minecraft.world.entity.Entity> extends EntityRenderer<T, net.minecraft.client.renderer.entity.state.EntityRenderState> {
    public ThrownItemRenderer(EntityRendererProvider.Context context) { super(context); }
    @Override public net.minecraft.client.renderer.entity.state.EntityRenderState createRenderState() { return new net.minecraft.client.renderer.entity.state.EntityRenderState(); }
}
