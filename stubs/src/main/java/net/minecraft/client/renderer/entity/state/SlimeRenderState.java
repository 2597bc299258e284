// Stand-in for Minecraft's SlimeRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class SlimeRenderState extends LivingEntityRenderState {
    public float squish;
}
