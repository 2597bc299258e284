/*
 * Hands turtle breeding to BirthEggs before vanilla's turtle breed step runs.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.eggs.BirthEggs;

import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.animal.Animal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.entity.animal.turtle.Turtle$TurtleBreedGoal")
public abstract class BirthEggTurtleMixin extends BreedGoal {
  /**
   * The constructor only exists so the class can extend BreedGoal and use its level, animal and
   * partner fields.
   */
  protected BirthEggTurtleMixin(Animal animal, double speed) { super(animal, speed); }

  @Inject(method = "breed", at = @At("HEAD"), cancellable = true)
  private void sanctuary$egg(CallbackInfo info) {
    // The false flag matches the non-frog case. Vanilla breeding is cancelled only when BirthEggs
    // reports that it handled the birth.
    if (BirthEggs.breed(level, animal, partner, false)) info.cancel();
  }
}
