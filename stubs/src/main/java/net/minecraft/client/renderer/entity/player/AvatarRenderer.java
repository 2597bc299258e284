// Stand-in for Minecraft's AvatarRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.player;

public class AvatarRenderer<A extends net.minecraft.world.entity.Avatar> extends net.minecraft.client.renderer.entity.LivingEntityRenderer<A, net.minecraft.client.renderer.entity.state.AvatarRenderState, net.minecraft.client.model.player.PlayerModel> {
    public AvatarRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context, boolean slim) { super(context, new net.minecraft.client.model.player.PlayerModel(context.bakeLayer(new net.minecraft.client.model.geom.ModelLayerLocation(net.minecraft.resources.Identifier.withDefaultNamespace(slim ? "player_slim" : "player"), "main")), slim), 0.5F); }
    @Override public net.minecraft.client.renderer.entity.state.AvatarRenderState createRenderState() { return new net.minecraft.client.renderer.entity.state.AvatarRenderState(); }
}
