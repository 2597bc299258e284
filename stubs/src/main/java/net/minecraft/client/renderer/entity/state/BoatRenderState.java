// Stand-in for Minecraft's BoatRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class BoatRenderState extends EntityRenderState {
    public boolean isUnderWater;
}
