package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.ixrerix.sanctuary.building.BuildReach;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The crosshair target reaches as far as the player's mining reach, or build reach with a block in hand. */
@Mixin(LocalPlayer.class)
public abstract class BuildingPickMixin {
    @WrapOperation(method = "raycastHitResult(FLnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/phys/HitResult;", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;blockInteractionRange()D"))
    private double sanctuary$pickRange(LocalPlayer player, Operation<Double> original) {
        // The original is never called, so vanilla's blockInteractionRange result has no effect
        // here. The crosshair distance comes entirely from BuildReach.
        return BuildReach.pickRange(player);
    }
}
