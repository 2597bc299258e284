// Stand-in for Minecraft's RabbitRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class RabbitRenderState extends LivingEntityRenderState {
    public float jumpCompletion;
    public final net.minecraft.world.entity.AnimationState hopAnimationState = new net.minecraft.world.entity.AnimationState();
}
