// Stand-in for Minecraft's WitherRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class WitherRenderState extends LivingEntityRenderState {
    public float[] xHeadRots = new float[2];
    public float[] yHeadRots = new float[2];
}
