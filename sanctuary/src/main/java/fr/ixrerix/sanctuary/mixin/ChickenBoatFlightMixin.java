/*
 * Makes any boat that ChickenBoat reports a driver for count as a flying vehicle. Every other
 * entity, including a boat without such a driver, keeps the vanilla isFlyingVehicle result.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.boats.ChickenBoat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class ChickenBoatFlightMixin {
    @Inject(method = "isFlyingVehicle", at = @At("HEAD"), cancellable = true)
    private void sanctuary$flight(CallbackInfoReturnable<Boolean> cir) {
        if (((Object) this) instanceof AbstractBoat boat && ChickenBoat.driver(boat) != null) cir.setReturnValue(true);
    }
}
