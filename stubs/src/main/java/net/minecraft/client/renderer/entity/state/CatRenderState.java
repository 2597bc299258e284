// Stand-in for Minecraft's CatRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class CatRenderState extends LivingEntityRenderState {
    public boolean isSitting;
}
