/*
 * Client-side setup for cosmetics: accepts the capability payload during configuration, registers
 * head cosmetics and the familiar entity renderer, and adds a head cosmetic layer to each avatar
 * renderer.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.cosmetics.AccessoryService;
import fr.ixrerix.sanctuary.cosmetics.FamiliarService;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;

public final class AccessoryClient {
    private AccessoryClient() {}

    public static void register() {
        ClientConfigurationNetworking.registerGlobalReceiver(
                AccessoryService.Capability.TYPE, (payload, context) -> {});
        HeadCosmeticClient.register();
        EntityRendererRegistry.register(FamiliarService.TYPE, FamiliarRenderer::new);
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            // Only avatar renderers get the layer; other living entity renderers are left
            // unchanged.
            if (renderer instanceof AvatarRenderer<?> avatar)
                helper.register(new HeadCosmeticLayer(avatar));
        });
    }
}
