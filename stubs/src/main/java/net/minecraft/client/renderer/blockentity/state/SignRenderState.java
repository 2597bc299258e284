// Stand-in for Minecraft's SignRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.blockentity.state;

public class SignRenderState extends BlockEntityRenderState {
    /** Where each side's text is placed. */
    public record SignTransformations(org.joml.Matrix4f body, org.joml.Matrix4f frontText, org.joml.Matrix4f backText) { }
    public net.minecraft.world.level.block.entity.SignText frontText;
    public net.minecraft.world.level.block.entity.SignText backText;
    public boolean isTextFilteringEnabled;
    public int textLineHeight = 10;
    public int maxTextLineWidth = 90;
    public SignTransformations transformations = new SignTransformations(new org.joml.Matrix4f(), new org.joml.Matrix4f(), new org.joml.Matrix4f());
}
