// Stand-in for Minecraft's SkyRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.state.level;

public class SkyRenderState {
    public float starAngle;
    public float sunAngle, moonAngle;
    public float rainBrightness = 1.0F;
    public net.minecraft.world.level.MoonPhase moonPhase;
    public net.minecraft.world.level.dimension.DimensionType.Skybox skybox = net.minecraft.world.level.dimension.DimensionType.Skybox.OVERWORLD;
}
