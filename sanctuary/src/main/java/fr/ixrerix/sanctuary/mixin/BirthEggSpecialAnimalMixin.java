/*
 * Routes breeding of frogs and sniffers through BirthEggs, so the birth-egg system can replace
 * their special offspring step.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.eggs.BirthEggs;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.sniffer.Sniffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({Frog.class, Sniffer.class})
public abstract class BirthEggSpecialAnimalMixin {
  @Inject(method = "spawnChildFromBreeding", at = @At("HEAD"), cancellable = true)
  private void sanctuary$egg(ServerLevel level, Animal partner, CallbackInfo info) {
    var parent = (Animal) (Object) this;
    // The last argument is true only for frogs. If breed returns true, vanilla spawning is
    // cancelled; otherwise the normal offspring logic runs.
    if (BirthEggs.breed(level, parent, partner, parent instanceof Frog)) info.cancel();
  }
}
