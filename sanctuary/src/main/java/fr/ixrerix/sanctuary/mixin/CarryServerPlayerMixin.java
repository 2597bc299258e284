/*
 * Hooks three server player methods so that carry and familiar mounts stay temporary. These mounts
 * are left out of the saved vehicle data, and a carry link is dropped on death and on a teleport
 * to another level. Each detach runs at the head of its method, before vanilla handles the death
 * or teleport.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.CarryService;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class CarryServerPlayerMixin {

    @Inject(method = "saveParentVehicle", at = @At("HEAD"), cancellable = true)
    private void sanctuary$omitTemporaryMount(ValueOutput output, CallbackInfo ci) {
        ServerPlayer p = (ServerPlayer) (Object) this;
        // Cancelling writes no vehicle entry at all, so a reload never seats the player back on a
        // carrier. getRootVehicle checks the bottom of the mount stack, so a familiar anywhere
        // below the player also counts.
        if (CarryService.carried(p) || p.getRootVehicle() instanceof FamiliarEntity) ci.cancel();
    }

    @Inject(method = "die", at = @At("HEAD"))
    private void sanctuary$detachOnDeath(CallbackInfo ci) {
        CarryService.detach((ServerPlayer) (Object) this);
    }

    @Inject(method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)"
            + "Lnet/minecraft/server/level/ServerPlayer;", at = @At("HEAD"))
    private void sanctuary$detachOnDimension(TeleportTransition transition, CallbackInfoReturnable<ServerPlayer> ci) {
        ServerPlayer p = (ServerPlayer) (Object) this;
        // Only a change of level detaches, and a teleport within the same level keeps the carry
        // link. The reference comparison uses the level the player is in before the teleport runs.
        if (transition.newLevel() != p.level()) CarryService.detach(p);
    }
}
