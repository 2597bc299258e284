// Stand-in for Minecraft's WolfRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class WolfRenderState extends LivingEntityRenderState {
    public boolean isSitting;
}
