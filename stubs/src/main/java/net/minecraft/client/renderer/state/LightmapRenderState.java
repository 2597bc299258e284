// Stand-in for Minecraft's LightmapRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
    public float nightVisionEffectIntensity;

    public boolean needsUpdate;
}
