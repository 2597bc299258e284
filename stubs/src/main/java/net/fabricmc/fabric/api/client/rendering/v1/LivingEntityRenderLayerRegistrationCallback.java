// Stand-in for Fabric's LivingEntityRenderLayerRegistrationCallback: adds render layers to living entity renderers; EVENT keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = EventFactory.createArrayBacked(LivingEntityRenderLayerRegistrationCallback.class, listeners -> (entityType, entityRenderer, registrationHelper, context) -> {
        for (LivingEntityRenderLayerRegistrationCallback listener : listeners) {
            listener.registerRenderLayers(entityType, entityRenderer, registrationHelper, context);
        }
    });

    void registerRenderLayers(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity> entityType, net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?> entityRenderer, RegistrationHelper registrationHelper, net.minecraft.client.renderer.entity.EntityRendererProvider.Context context);

    /** Collects the render layers added to one renderer. */
    interface RegistrationHelper {
        void register(net.minecraft.client.renderer.entity.layers.RenderLayer<?, ?> layer);
    }
}
