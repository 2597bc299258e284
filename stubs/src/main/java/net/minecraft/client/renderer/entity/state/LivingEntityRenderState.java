// Stand-in for Minecraft's LivingEntityRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState {
}
