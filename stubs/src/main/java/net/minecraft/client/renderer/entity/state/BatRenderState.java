// Stand-in for Minecraft's BatRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class BatRenderState extends LivingEntityRenderState {
    public boolean isResting;
    public final net.minecraft.world.entity.AnimationState flyAnimationState = new net.minecraft.world.entity.AnimationState();
    public final net.minecraft.world.entity.AnimationState restAnimationState = new net.minecraft.world.entity.AnimationState();
}
