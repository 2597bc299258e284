// Stand-in for Minecraft's FrogRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class FrogRenderState extends LivingEntityRenderState {
    public boolean isSwimming;
    public final net.minecraft.world.entity.AnimationState jumpAnimationState = new net.minecraft.world.entity.AnimationState();
}
