/*
 * Attaches a head cosmetic to mobs through the generic entity renderer, in two phases on the same
 * render state. During extraction it resets the state's MobHeadState, looks up the mob's cosmetic
 * stack, fills a HeadCosmeticState through lazily built models, and stores head yaw, pitch and
 * scale. During submit it draws that cosmetic itself, but only when the renderer is not a
 * LivingEntityRenderer. The constructor hook must have stored the context before the first
 * extraction builds the models.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import fr.ixrerix.sanctuary.client.HeadCosmeticLayer;
import fr.ixrerix.sanctuary.client.HeadCosmeticModels;
import fr.ixrerix.sanctuary.client.HeadCosmeticState;
import fr.ixrerix.sanctuary.client.MobHeadState;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticService;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
public abstract class MobHeadRendererMixin {

    /**
     * Stored at construction and read only once, when the models are first built.
     */
    @Unique
    private EntityRendererProvider.Context sanctuary$context;

    /**
     * Null until the first mob with a non-empty cosmetic is extracted, then kept for the life of
     * this renderer.
     */
    @Unique
    private HeadCosmeticModels sanctuary$models;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void sanctuary$context(EntityRendererProvider.Context context, CallbackInfo ci) {
        sanctuary$context = context;
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void sanctuary$head(Entity entity, EntityRenderState state, float partial, CallbackInfo ci) {
        MobHeadState view = ((MobHeadState.Access) state).sanctuary$mobHat();
        // Reset before any early return, because the MobHeadState lives on the state object and
        // would otherwise keep a value from an earlier extraction.
        view.active = false;
        if (!(entity instanceof Mob mob) || mob instanceof FamiliarEntity) {
            return;
        }
        ItemStack stack = HeadCosmeticService.appearance(mob);
        if (stack.isEmpty()) {
            return;
        }
        if (sanctuary$models == null) {
            sanctuary$models = new HeadCosmeticModels(sanctuary$context);
        }
        // The HeadCosmeticState is allocated once per render state and then reused, so it is
        // cleared before each fill.
        if (view.head == null) {
            view.head = new HeadCosmeticState();
        }
        view.head.clear();
        sanctuary$models.extract(mob, state, stack, view.head, partial);
        view.active = true;
        // rotLerp takes the short way round the wrap, so with partial 0.5, yHeadRotO 170 and
        // yHeadRot -170 the result is 180, not 0.
        view.yaw = Mth.rotLerp(partial, mob.yHeadRotO, mob.yHeadRot);
        view.pitch = mob.getXRot(partial);
        view.scale = mob.getScale();
    }

    @Inject(method = "submit", at = @At("HEAD"))
    private void sanctuary$fallback(
            EntityRenderState state,
            PoseStack pose,
            SubmitNodeCollector collector,
            CameraRenderState camera,
            CallbackInfo ci
    ) {
        MobHeadState view = ((MobHeadState.Access) state).sanctuary$mobHat();
        // Living renderers and invisible states return early, so only other renderers draw the
        // cosmetic here.
        if (!view.active || state.isInvisible || (Object) this instanceof LivingEntityRenderer<?, ?, ?>) {
            return;
        }
        pose.pushPose();
        pose.translate(0.0D, state.eyeHeight + 0.120D, 0.0D);
        pose.rotate(Axis.YP.rotationDegrees(180.0F - view.yaw));
        // Negative x and y flip the model. Because y is flipped and scaled, the next +0.5 moves
        // the pose down by 0.5 times the scale, so at scale 1 the net height is eyeHeight minus
        // 0.38.
        pose.scale(-view.scale, -view.scale, view.scale);
        pose.translate(0.0D, 0.5D, 0.0D);
        HeadCosmeticLayer.submitAtHead(
                pose,
                collector,
                state.lightCoords,
                state.outlineColor,
                view.head
        );
        // Paired with pushPose, so the rest of submit sees the pose unchanged.
        pose.popPose();
    }
}
