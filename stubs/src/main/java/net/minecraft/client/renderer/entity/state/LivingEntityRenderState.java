// Stand-in for Minecraft's LivingEntityRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends net.minecraft.client.renderer.entity.state.EntityRenderState {
    public float xRot;

    public float yRot;

    public net.minecraft.world.entity.Pose pose = net.minecraft.world.entity.Pose.STANDING;

    public net.minecraft.core.Direction bedOrientation;

    public float walkAnimationSpeed;
    public float walkAnimationPos;
    public boolean isInWater;
}
