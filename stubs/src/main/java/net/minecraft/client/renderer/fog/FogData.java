// Stand-in for Minecraft's FogData: only what Sanctuary calls.
package net.minecraft.client.renderer.fog;

public class FogData {
    public float environmentalStart, environmentalEnd, renderDistanceStart, renderDistanceEnd, skyEnd, cloudEnd;
    public org.joml.Vector4f color = new org.joml.Vector4f();
}
