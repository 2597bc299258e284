// Stand-in for Fabric's LivingEntityRenderLayerRegistrationCallback: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.rendering.v1;

public class LivingEntityRenderLayerRegistrationCallback {
}
