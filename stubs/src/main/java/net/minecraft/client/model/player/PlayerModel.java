// Stand-in for Minecraft's PlayerModel: only what Sanctuary calls.
package net.minecraft.client.model.player;

public class PlayerModel extends net.minecraft.client.model.EntityModel<net.minecraft.client.renderer.entity.state.AvatarRenderState> implements net.minecraft.client.model.HeadedModel {
    /**
     * slim is ignored; Minecraft shifts held items for slim arms.
     */
    public PlayerModel(net.minecraft.client.model.geom.ModelPart root, boolean slim) { super(root); }
    @Override public net.minecraft.client.model.geom.ModelPart getHead() { return root.getChild("head"); }
    public void translateToHead(com.mojang.blaze3d.vertex.PoseStack pose) { root.translateAndRotate(pose); getHead().translateAndRotate(pose); }
}
