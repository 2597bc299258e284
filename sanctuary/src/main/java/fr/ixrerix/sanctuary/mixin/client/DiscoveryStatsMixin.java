/*
 * Tells an open DiscoveryStatsScreen that statistics changed after each statistics packet is
 * handled.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.DiscoveryStatsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Refreshes the open discovery statistics screen when statistics arrive. */
@Mixin(ClientPacketListener.class)
public abstract class DiscoveryStatsMixin {
    /**
     * Injecting at TAIL means vanilla has already applied the received statistics before the
     * screen refreshes; any other open screen is left alone.
     */
    @Inject(method = "handleAwardStats", at = @At("TAIL"))
    private void sanctuary$refreshStatistics(CallbackInfo ci) {
        if (Minecraft.getInstance().gui.screen() instanceof DiscoveryStatsScreen screen) {
            screen.statsUpdated();
        }
    }
}
