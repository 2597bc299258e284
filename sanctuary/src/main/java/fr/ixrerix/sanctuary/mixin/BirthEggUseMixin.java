/*
 * Adds birth-egg data to a baby spawned by using a spawn egg on a matching mob.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.ixrerix.sanctuary.eggs.BirthEggs;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SpawnEggItem.class)
public abstract class BirthEggUseMixin {
  @WrapOperation(method = "spawnOffspringFromSpawnEgg",
      at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;applyComponentsFromItemStack(Lnet/minecraft/world/item/ItemStack;)V"))
  private static void sanctuary$inherit(Mob child, ItemStack stack, Operation<Void> original) {
    // The wrapped call runs first, so the stack's normal components are applied before
    // applyToOffspring, and anything the latter sets takes precedence.
    original.call(child, stack);
    BirthEggs.applyToOffspring(child, stack);
  }
}
