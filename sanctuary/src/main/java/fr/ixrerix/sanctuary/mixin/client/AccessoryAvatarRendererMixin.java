/*
 * Extends the avatar renderer so each player's render state carries posture overrides, a cape swap
 * and head cosmetic data. The constructor hook builds one HeadCosmeticModels from the renderer
 * context. The extraction hook runs after vanilla has filled the AvatarRenderState, so its writes
 * replace the vanilla values. The per-state HeadCosmeticState comes from AccessoryAvatarStateMixin
 * through the HeadCosmeticState.Access cast.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.client.HeadCosmeticModels;
import fr.ixrerix.sanctuary.client.HeadCosmeticState;
import fr.ixrerix.sanctuary.cosmetics.AccessoryService;
import fr.ixrerix.sanctuary.progression.LyingService;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
abstract class AccessoryAvatarRendererMixin {
    /**
     * Created once per renderer when its constructor finishes and reused for every later
     * extraction.
     */
    @Unique
    private HeadCosmeticModels sanctuary$cosmetics;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void sanctuary$context(EntityRendererProvider.Context context, boolean slim, CallbackInfo ci) {
        sanctuary$cosmetics = new HeadCosmeticModels(context);
    }

    /**
     * Runs at RETURN so the vanilla values filled in during extraction are already present and can
     * be overwritten.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("RETURN"))
    private void sanctuary$appearance(Avatar avatar, AvatarRenderState state, float partialTick, CallbackInfo ci) {
        HeadCosmeticState head = ((HeadCosmeticState.Access) state).sanctuary$headCosmetic();
        // Cleared before any check so that a non-player avatar, or a player with no head item,
        // leaves no head cosmetic data from an earlier use of this state.
        head.clear();
        if (avatar instanceof Player player) {
            // Posture 3: lying on the belly, rendered as swimming.
            if (LyingService.posture(player) == 3 && LyingService.active(player)) {
                state.swimAmount = 1.0F;
                state.isVisuallySwimming = true;
                state.isCrouching = false;
            }
            // Posture 2: lying on the back, rendered as sleeping.
            if (LyingService.posture(player) == 2 && LyingService.active(player)) {
                state.pose = Pose.SLEEPING;
                // bedOrientation takes the player's facing direction, so the sleeping body lies
                // along the way the player faces.
                state.bedOrientation = player.getDirection();
                state.swimAmount = 0.0F;
                state.walkAnimationSpeed = 0.0F;
                state.isVisuallySwimming = false;
                state.isCrouching = false;
                state.xRot = 0.0F;
                state.yRot = 0.0F;
                // Pitch and yaw are zeroed and the eye height is lowered to 0.1, so the sleeping
                // pose does not carry over the player's look angles.
                state.eyeHeight = 0.1F;
            }
            // Players without the attachment fall back to Appearance.EMPTY, which the code below
            // reads with no null checks on cape() or head().
            AccessoryService.Appearance appearance = player.getAttachedOrElse(
                    AccessoryService.APPEARANCE, AccessoryService.Appearance.EMPTY);
            // The null check guards the skin copy below; only the cape texture is replaced, while
            // body, elytra and model come from the existing skin.
            if (appearance.cape().is(AccessoryService.ZERO_CAPE) && state.skin != null) {
                PlayerSkin skin = state.skin;
                state.skin = PlayerSkin.insecure(
                        skin.body(),
                        new ClientAsset.ResourceTexture(SanctuaryMod.id("entity/cape/zero_cape")),
                        skin.elytra(),
                        skin.model());
                // Forced on so the replacement cape is drawn even if vanilla extraction left the
                // cape hidden.
                state.showCape = true;
            }
            ItemStack stack = appearance.head();
            // An empty head stack ends here and leaves head in its cleared state.
            if (stack.isEmpty()) {
                return;
            }
            // Fills head with what HeadCosmeticModels extracts for this stack at this partial
            // tick.
            sanctuary$cosmetics.extract(player, state, stack, head, partialTick);
        }
    }
}
