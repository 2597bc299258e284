/*
 * Adapts riding and saving for carried entities. It allows the carry pairs tracked by
 * CarryService, informs CarryService when a marked entity dismounts, and saves a carried animal as
 * its own entity. It also stops the carrier from writing its carried passengers.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import fr.ixrerix.sanctuary.cosmetics.CarryService;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.cosmetics.FamiliarSize;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class CarryEntityMixin {
  /** Autorise un joueur à porter une entité marquée, et un familier colossal à porter son maître. */
  @ModifyExpressionValue(method = "startRiding(Lnet/minecraft/world/entity/Entity;ZZ)Z",
      at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/EntityType;canSerialize()Z"))
  private boolean sanctuary$playerCanCarry(boolean original, Entity vehicle, boolean force, boolean events) {
    // A vanilla true is kept. Otherwise the value is true only for a player carrying a marked
    // entity, or for a colossal familiar whose owner is this entity.
    return original
        || vehicle instanceof Player && CarryService.marked((Entity) (Object) this)
        || vehicle instanceof FamiliarEntity pet
        && pet.owner() == (Object) this && FamiliarSize.colossal(pet.egg());
  }

  /**
   * TAIL means the vehicle is already gone when removed is called, and this only happens on the
   * server.
   */
  @Inject(method = "removeVehicle", at = @At("TAIL"))
  private void sanctuary$finishCarry(CallbackInfo info) {
    var entity = (Entity) (Object) this;
    if (!entity.level().isClientSide() && CarryService.marked(entity)) {
      CarryService.removed(entity);
    }
  }

  /**
   * A carried entity that is neither a player nor a familiar counts as saveable until it is
   * removed, whatever vanilla would answer.
   */
  @Inject(method = "shouldBeSaved", at = @At("HEAD"), cancellable = true)
  private void sanctuary$saveAnimalIndependently(CallbackInfoReturnable<Boolean> info) {
    var e = (Entity) (Object) this;
    if (CarryService.carried(e) && !(e instanceof Player) && !(e instanceof FamiliarEntity)) {
      info.setReturnValue(!e.isRemoved());
    }
  }

  /**
   * Such an entity is written through saveAsPassenger, so it is stored even while it rides its
   * carrier.
   */
  @Inject(method = "save", at = @At("HEAD"), cancellable = true)
  private void sanctuary$saveCarriedAnimal(ValueOutput output, CallbackInfoReturnable<Boolean> info) {
    var e = (Entity) (Object) this;
    if (CarryService.carried(e) && !(e instanceof Player) && !(e instanceof FamiliarEntity)) {
      info.setReturnValue(e.saveAsPassenger(output));
    }
  }

  /**
   * While this entity is carrying, isVehicle reads as false here, so its carried passengers are
   * left out of its saved data.
   */
  @ModifyExpressionValue(method = "saveWithoutId",
      at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;isVehicle()Z"))
  private boolean sanctuary$omitTemporaryPlayerPassengers(boolean original) {
    return original && !CarryService.carrying((Entity) (Object) this);
  }
}
