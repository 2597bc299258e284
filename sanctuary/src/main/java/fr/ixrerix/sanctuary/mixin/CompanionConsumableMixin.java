/*
 * Routes every consumable's onConsume through CompanionPassives.consume. It passes the stack and a
 * callback that runs the original with unchanged arguments, and CompanionPassives decides whether
 * that callback runs and which stack is returned.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.ixrerix.sanctuary.companion.CompanionPassives;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Consumable.class)
public abstract class CompanionConsumableMixin {

    @WrapMethod(method = "onConsume")
    private ItemStack sanctuary$consume(Level level, LivingEntity user, ItemStack stack,
                                        Operation<ItemStack> original) {
        return CompanionPassives.consume(stack, () -> original.call(level, user, stack));
    }
}
