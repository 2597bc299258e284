/*
 * Adds a MobHeadLayer to every living entity renderer as it is constructed, passing the renderer
 * itself as the layer parent.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.MobHeadLayer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class MobHeadLayerMixin {
	@Shadow protected abstract boolean addLayer(RenderLayer layer);

	@Inject(method = "<init>", at = @At("TAIL"))
	private void sanctuary$layer(
			final EntityRendererProvider.Context context,
			final EntityModel model,
			final float shadow,
			final CallbackInfo ci
	) {
		// Injected at TAIL, so the layer comes after every layer the constructor adds.
		this.addLayer(new MobHeadLayer<>((RenderLayerParent) (Object) this));
	}
}
