/*
 * Replaces villager breeding with a dropped child when birth eggs are active in the level.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.eggs.BirthEggs;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.VillagerMakeLove;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VillagerMakeLove.class)
public abstract class BirthEggVillagerMixin {
  @Inject(method = "breed", at = @At("HEAD"), cancellable = true)
  private void sanctuary$egg(ServerLevel level, Villager first, Villager second,
      CallbackInfoReturnable<Optional<Villager>> info) {
    // When birth eggs are inactive, when no offspring can be created, or when dropChild fails, the
    // method returns early and vanilla breeding goes ahead.
    if (!BirthEggs.active(level)) return;
    var child = first.getBreedOffspring(level, second);
    if (child == null) return;
    child.setBaby(true);
    child.snapTo(first.position());
    if (!BirthEggs.dropChild(level, child)) return;
    // Both parents receive an age of 6000, applied only after the drop succeeded.
    first.setAge(6000);
    second.setAge(6000);
    level.broadcastEntityEvent(first, (byte) 12);
    level.broadcastEntityEvent(second, (byte) 12);
    // An empty Optional makes breed report that no villager was spawned in the world.
    info.setReturnValue(Optional.empty());
  }
}
