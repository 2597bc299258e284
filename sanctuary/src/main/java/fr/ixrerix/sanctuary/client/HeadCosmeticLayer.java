/*
 * A player render layer that draws the head cosmetic stored on the avatar render state. submit
 * skips invisible and spectating avatars, moves the pose into the model's head space and calls
 * submitAtHead. submitAtHead is public and static, so it can draw the same cosmetic from any pose
 * already placed at a head. It chooses one of three branches from what the HeadCosmeticState
 * holds, checked in this order: an entity, a block or block entity, or an item. Each level of pose
 * change is pushed and popped, so nothing leaks into later layers.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

public final class HeadCosmeticLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public HeadCosmeticLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state,
                       float limbRotation, float limbDistance) {
        if (state.isInvisible || state.isSpectator) {
            return;
        }
        // The cast expects every AvatarRenderState reaching this layer to implement
        // HeadCosmeticState.Access.
        HeadCosmeticState head = ((HeadCosmeticState.Access) state).sanctuary$headCosmetic();
        pose.pushPose();
        getParentModel().root().translateAndRotate(pose);
        getParentModel().translateToHead(pose);
        submitAtHead(pose, collector, light, state.outlineColor, head);
        pose.popPose();
    }

    public static void submitAtHead(PoseStack pose, SubmitNodeCollector collector, int light, int outline, HeadCosmeticState head) {
        // With no item, block, block entity or entity there is nothing to draw, and the pose is
        // left untouched.
        if (head.item.isEmpty() && head.block.isEmpty() && head.blockEntity == null && head.entity == null) {
            return;
        }
        pose.pushPose();
        if (head.entity != null) {
            // The entity is lowered 0.6 and scaled to 0.625. Negating both X and Y turns it half a
            // turn about the Z axis.
            pose.translate(0, -0.6, 0);
            pose.scale(-0.625F, -0.625F, 0.625F);
            head.entityRenderer.submit(head.entity, pose, collector, new CameraRenderState());
        } else if (!head.block.isEmpty() || head.blockEntity != null) {
            // A wrapping block is shrunk to 0.575 and centred on the head by the −0.5 shift.
            // Otherwise it is raised 0.5 and sits on top; for example, centerX and centerZ of 0
            // place its corner at −0.5, so it spans −0.5 to 0.5 across the head.
            if (head.wraps) {
                pose.translate(0, -0.25, 0);
                pose.scale(-0.575F, -0.575F, 0.575F);
                pose.translate(-0.5, -0.5, -0.5);
            } else {
                pose.translate(0, -0.5, 0);
                pose.scale(-0.625F, -0.625F, 0.625F);
                pose.translate(-0.5 + head.centerX, head.baseY, -0.5 + head.centerZ);
            }
            // A web is drawn by HeadCosmeticWeb instead of the block model; any block entity is
            // still drawn after it.
            if (head.web) {
                HeadCosmeticWeb.submit(pose, collector, light);
            } else {
                head.block.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, outline);
            }
            // Sign text goes through HeadCosmeticSignText; every other block entity goes through
            // the vanilla dispatcher at the same pose.
            if (head.blockEntity instanceof SignRenderState sign) {
                HeadCosmeticSignText.submit(sign, pose, collector);
            } else if (head.blockEntity != null) {
                Minecraft.getInstance().getBlockEntityRenderDispatcher().submit(head.blockEntity, pose, collector, new CameraRenderState());
            }
            // The second block's offset sits inside its own push and pop, so it does not shift the
            // piston head drawn next.
            if (!head.second.isEmpty()) {
                pose.pushPose();
                pose.translate(head.secondX, head.secondY, head.secondZ);
                head.second.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, outline);
                pose.popPose();
            }
            if (!head.pistonHead.isEmpty()) {
                // The piston head is moved one block along the facing direction; the final popPose
                // undoes this shift.
                pose.translate(head.facing.getStepX(), head.facing.getStepY(), head.facing.getStepZ());
                head.pistonHead.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, outline);
            }
        } else {
            // An item alone is placed with the vanilla custom-head transform before it is drawn.
            CustomHeadLayer.translateToHead(pose, CustomHeadLayer.Transforms.DEFAULT);
            head.item.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, outline);
        }
        pose.popPose();
    }
}
