/*
 * Runs after vanilla fills a living entity's render state and, for entities SanctuaryMobNames
 * targets, replaces the name tag with its name and sets where the tag attaches.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.SanctuaryMobNames;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingMobNameRendererMixin {
	@Inject(
			method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
			at = @At("TAIL")
	)
	private void sanctuary$showUnlockedName(
			final LivingEntity entity,
			final LivingEntityRenderState state,
			final float partialTick,
			final CallbackInfo callback
	) {
		// Untargeted entities, and targeted ones with a null name, keep vanilla's name tag
		// unchanged.
		if (!SanctuaryMobNames.isTargeted(entity)) return;
		final Component name = SanctuaryMobNames.name(entity);
		if (name == null) return;
		state.nameTag = name;
		// Uses name-tag attachment point 0 at the interpolated yaw, so the tag follows the mob as
		// it turns; getNullable can yield null.
		state.nameTagAttachment = entity.getAttachments()
				.getNullable(EntityAttachment.NAME_TAG, 0, entity.getYRot(partialTick));
	}
}
