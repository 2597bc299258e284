// Stand-in for Minecraft's CameraRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
    public net.minecraft.world.phys.Vec3 pos = net.minecraft.world.phys.Vec3.ZERO;
    public net.minecraft.world.level.material.FogType fogType = net.minecraft.world.level.material.FogType.NONE;
    public net.minecraft.client.renderer.fog.FogData fogData = new net.minecraft.client.renderer.fog.FogData();
    public org.joml.Matrix4f viewRotationMatrix = new org.joml.Matrix4f();
    public float cameraEntityPartialTicks;
    public float depthFar = 1024.0F;
    public float xRot, yRot;
    public org.joml.Matrix4f projectionMatrix = new org.joml.Matrix4f();
    public final CameraEntityRenderState entityRenderState = new CameraEntityRenderState();
    /** What the camera knows of the entity it follows. */
    public static final class CameraEntityRenderState { public boolean isLiving; }
}
