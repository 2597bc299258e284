// Stand-in for Minecraft's AvatarRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState {
    public float swimAmount;

    public boolean isVisuallySwimming;

    public boolean isCrouching;

    public net.minecraft.world.entity.player.PlayerSkin skin;

    public boolean showCape;
    public boolean isSpectator;
}
