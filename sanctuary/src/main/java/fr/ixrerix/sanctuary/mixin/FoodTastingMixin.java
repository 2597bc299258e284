/*
 * Tells FoodKnowledgeService which food a player ate, each time a food item is consumed on the
 * server.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.food.FoodKnowledgeService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FoodProperties.class)
abstract class FoodTastingMixin {
    /**
     * Injected at RETURN, so the record follows the effects onConsume has already applied. The
     * instanceof test drops mobs and any user that is not a server player.
     */
    @Inject(method = "onConsume", at = @At("RETURN"))
    private void sanctuary$tasted(Level level, LivingEntity user, ItemStack stack, Consumable consumable, CallbackInfo ci) {
        if (user instanceof ServerPlayer p) FoodKnowledgeService.tasted(p, stack);
    }
}
