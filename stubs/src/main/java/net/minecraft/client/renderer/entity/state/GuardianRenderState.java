// Stand-in for Minecraft's GuardianRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class GuardianRenderState extends LivingEntityRenderState {
    public float spikesAnimation, tailAnimation;
}
