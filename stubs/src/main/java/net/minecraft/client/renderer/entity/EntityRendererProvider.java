// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from a context (never called here).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        public EntityRenderDispatcher getEntityRenderDispatcher() { return net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher(); }
        public net.minecraft.client.model.geom.EntityModelSet getModelSet() { return net.minecraft.client.Minecraft.getInstance().getEntityModels(); }
        public net.minecraft.client.model.geom.ModelPart bakeLayer(net.minecraft.client.model.geom.ModelLayerLocation layer) { return getModelSet().bakeLayer(layer); }
        public net.minecraft.client.renderer.block.BlockModelResolver getBlockModelResolver() { return new net.minecraft.client.renderer.block.BlockModelResolver(); }
        public net.minecraft.client.renderer.item.ItemModelResolver getItemModelResolver() { return new net.minecraft.client.renderer.item.ItemModelResolver(); }
    }
}
