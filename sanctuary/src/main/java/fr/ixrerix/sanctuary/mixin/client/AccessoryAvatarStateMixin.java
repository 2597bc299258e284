/*
 * Adds one HeadCosmeticState to every AvatarRenderState, created with the state and exposed
 * through HeadCosmeticState.Access, so the renderer mixin can clear and fill it during extraction.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.HeadCosmeticState;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
abstract class AccessoryAvatarStateMixin implements HeadCosmeticState.Access {
    @Unique
    private final HeadCosmeticState sanctuary$cosmetic = new HeadCosmeticState();

    @Override
    public HeadCosmeticState sanctuary$headCosmetic() {
        return sanctuary$cosmetic;
    }
}
