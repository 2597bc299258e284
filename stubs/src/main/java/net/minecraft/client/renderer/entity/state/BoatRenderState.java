// Stand-in for Minecraft's BoatRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class BoatRenderState extends EntityRenderState {
    public float yRot;
    public boolean isUnderWater;
    public float rowingTimeLeft, rowingTimeRight;
    public float hurtTime, hurtDir, damageTime, bubbleAngle;
}
