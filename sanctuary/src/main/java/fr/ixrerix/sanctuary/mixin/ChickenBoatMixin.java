/*
 * Lets a ChickenBoat driver steer and lift a boat. getControllingPassenger returns that driver.
 * floatBoat is bracketed so that ChickenBoat.floatBoat receives the velocity from before vanilla
 * buoyancy. For multi-engine or loaded boats, controlBoat is replaced with a steering model tuned
 * by FlightBalance from the boat's engines and load. controlBoat reads whatever pre-float velocity
 * the floatBoat head hook stored last.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.boats.ChickenBoat;
import fr.ixrerix.sanctuary.boats.FlightBalance;
import fr.ixrerix.sanctuary.boats.FlightMotors;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractBoat.class)
abstract class ChickenBoatMixin {
    @Shadow private boolean inputLeft;
    @Shadow private boolean inputRight;
    @Shadow private boolean inputUp;
    @Shadow private boolean inputDown;
    @Shadow private float deltaRotation;

    /**
     * Velocity captured at the head of floatBoat; it starts at zero until floatBoat first runs.
     */
    @Unique private Vec3 sanctuary$beforeFloat = Vec3.ZERO;

    @Inject(method = "getControllingPassenger", at = @At("HEAD"), cancellable = true)
    private void sanctuary$driver(CallbackInfoReturnable<LivingEntity> cir) {
        Player driver = ChickenBoat.driver((AbstractBoat) (Object) this);
        if (driver != null) cir.setReturnValue(driver);
    }

    @Inject(method = "floatBoat", at = @At("HEAD"))
    private void sanctuary$beforeLift(CallbackInfo ci) {
        sanctuary$beforeFloat = ((AbstractBoat) (Object) this).getDeltaMovement();
    }

    @Inject(method = "floatBoat", at = @At("TAIL"))
    private void sanctuary$lift(CallbackInfo ci) {
        ChickenBoat.floatBoat((AbstractBoat) (Object) this, sanctuary$beforeFloat);
    }

    @Inject(method = "controlBoat", at = @At("HEAD"), cancellable = true)
    private void sanctuary$animalHandling(CallbackInfo ci) {
        AbstractBoat boat = (AbstractBoat) (Object) this;
        if (ChickenBoat.driver(boat) == null) return;
        FlightBalance.Engines engines = FlightMotors.engines(boat);
        int load = FlightMotors.load(boat);
        // A lone chicken engine carrying a load of at most one keeps the vanilla controlBoat
        // behaviour.
        if (engines.count() == 1 && engines.chickens() == 1 && load <= 1) return;
        FlightBalance.Profile profile = FlightBalance.profile(engines, load, 1);
        double steer = (inputRight ? 1 : 0) - (inputLeft ? 1 : 0);
        double throttle = (inputUp ? 1 : 0) - (inputDown ? 1 : 0);
        // Eases the turn rate toward 5 degrees per tick in the steering direction. For example,
        // with a response of 0.5, turning right from rest gives 2.5 and then 3.75.
        deltaRotation += (float) ((steer * 5.0 - deltaRotation) * profile.response());
        boat.setYRot(boat.getYRot() + deltaRotation);
        double angle = Math.toRadians(boat.getYRot());
        // Reverse runs at a quarter of forward speed: with a profile speed of 0.4, full throttle
        // gives 0.4 and reverse gives -0.1.
        double speed = profile.speed() * (throttle < 0.0 ? throttle * 0.25 : throttle);
        Vec3 velocity = boat.getDeltaMovement();
        // Horizontal velocity blends from the pre-float value toward the heading target, so
        // horizontal changes made during floatBoat are dropped. The vertical velocity after
        // floating is kept.
        boat.setDeltaMovement(
                sanctuary$beforeFloat.x + (-Math.sin(angle) * speed - sanctuary$beforeFloat.x) * profile.response(),
                velocity.y,
                sanctuary$beforeFloat.z + (Math.cos(angle) * speed - sanctuary$beforeFloat.z) * profile.response());
        // Paddles move on the side opposite the turn: steering right moves only the left paddle,
        // and any throttle moves both.
        boat.setPaddleState(throttle != 0.0 || steer > 0.0, throttle != 0.0 || steer < 0.0);
        // Cancelling skips vanilla controlBoat, so its acceleration is not added on top of this
        // velocity.
        ci.cancel();
    }
}
