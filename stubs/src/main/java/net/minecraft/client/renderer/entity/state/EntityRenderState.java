// Stand-in for Minecraft's EntityRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public float eyeHeight;

    public boolean isInvisible;

    public int lightCoords;

    public int outlineColor;

    public net.minecraft.network.chat.Component nameTag;

    public net.minecraft.world.phys.Vec3 nameTagAttachment;
    public double x, y, z;
    public float boundingBoxWidth, boundingBoxHeight;
}
