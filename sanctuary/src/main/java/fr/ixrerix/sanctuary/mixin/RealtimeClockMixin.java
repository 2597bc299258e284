/*
 * Routes the clock manager's tick, saving and client sync through RealtimeService, always passing
 * the server from the shadowed field. The save and sync hooks run at RETURN, give the vanilla
 * result to the service, and use whatever it returns in its place.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.realtime.RealtimeService;

import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.PackedClockStates;
import net.minecraft.world.clock.ServerClockManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Three hooks handed to the real-time service: tick-end solar application, the
 * packed state used for saving, and the full sync packet sent to clients.
 */
@Mixin(ServerClockManager.class)
public abstract class RealtimeClockMixin {

    /**
     * The manager's own server reference, used by every hook as the first argument to
     * RealtimeService.
     */
    @Shadow
    @Final
    private MinecraftServer server;

    /**
     * Runs at TAIL, after the vanilla clock update for this tick has finished.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void sanctuary$solarTick(CallbackInfo ci) {
        RealtimeService.tick(this.server);
    }

    @Inject(method = "packState", at = @At("RETURN"), cancellable = true)
    private void sanctuary$nativeSave(CallbackInfoReturnable<PackedClockStates> cir) {
        cir.setReturnValue(RealtimeService.forSave(this.server, cir.getReturnValue()));
    }

    @Inject(method = "createFullSyncPacket", at = @At("RETURN"), cancellable = true)
    private void sanctuary$solarSync(CallbackInfoReturnable<ClientboundSetTimePacket> cir) {
        cir.setReturnValue(RealtimeService.forNetwork(this.server, cir.getReturnValue()));
    }
}
