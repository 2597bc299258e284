/*
 * Lets GraveService claim items that a dying or dropping player would otherwise spawn as item
 * entities.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.grave.GraveService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class GraveCaptureMixin {
    /**
     * When collect accepts the stack, the method returns null instead of creating an ItemEntity,
     * so the stack goes to the grave and nothing lands in the world. Stacks it refuses, and all
     * non-player entities, drop normally.
     */
    @Inject(method = "createItemStackToDrop", at = @At("HEAD"), cancellable = true)
    private void sanctuary$capture(ItemStack stack, boolean random, boolean thrown, CallbackInfoReturnable<ItemEntity> ci) {
        if ((Object) this instanceof ServerPlayer p && GraveService.collect(p, stack)) ci.setReturnValue(null);
    }
}
