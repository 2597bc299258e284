// Stand-in for Minecraft's LivingEntityRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.entity;

public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity, S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState, M extends net.minecraft.client.model.EntityModel<? super S>> extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    /**
     * Discards the layer and returns false here, unlike Minecraft, which adds it to the renderer's
     * layer list.
     */
    protected boolean addLayer(net.minecraft.client.renderer.entity.layers.RenderLayer layer) {
        return false;
    }
    protected M model;
    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) { super(context); this.model = model; this.shadowRadius = shadowRadius; }
    @Override public M getModel() { return model; }
}
