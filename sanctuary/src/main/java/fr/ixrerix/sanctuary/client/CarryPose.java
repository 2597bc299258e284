/*
 * Adjusts a render state before drawing so a carried entity shows no motion: non-living states are
 * left unchanged, walking animation speed is zeroed and avatars lose their crouch, while wolves,
 * cats and parrots are set to their sitting pose.
 */
package fr.ixrerix.sanctuary.client;

import net.minecraft.client.model.animal.parrot.ParrotModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.CatRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.ParrotRenderState;
import net.minecraft.client.renderer.entity.state.WolfRenderState;

/** Poses a carried entity as motionless and, where supported, seated. */
public final class CarryPose {
    private CarryPose() {
    }

    public static void apply(EntityRenderState appearance) {
        if (!(appearance instanceof LivingEntityRenderState state)) return;
        state.walkAnimationSpeed = 0.0F;
        if (state instanceof AvatarRenderState avatar) avatar.isCrouching = false;
        if (state instanceof WolfRenderState wolf) wolf.isSitting = true;
        if (state instanceof CatRenderState cat) cat.isSitting = true;
        if (state instanceof ParrotRenderState parrot) parrot.pose = ParrotModel.Pose.SITTING;
    }
}
