/*
 * Offers main-window scroll input to the zoom, star inspection, building and mining handlers in
 * that order; the first one that claims it cancels vanilla's scroll.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.BuildingClient;
import fr.ixrerix.sanctuary.client.MiningClient;
import fr.ixrerix.sanctuary.client.StarInspectionClient;
import fr.ixrerix.sanctuary.client.ZoomClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MiningMouseMixin {
	@Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
	private void sanctuary$selectVeinSize(final long window, final double horizontal, final double vertical, final CallbackInfo ci) {
		// Uses the vertical amount unless it is zero, then the horizontal one; || stops at the
		// first handler that returns true.
		if (window == Minecraft.getInstance().getWindow().handle() && (ZoomClient.scroll(vertical != 0D ? vertical : horizontal) || StarInspectionClient.scroll(vertical != 0D ? vertical : horizontal) || BuildingClient.scroll(vertical != 0D ? vertical : horizontal) || MiningClient.scroll(vertical != 0D ? vertical : horizontal))) ci.cancel();
	}
}
