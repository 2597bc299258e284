/*
 * Exposes a read accessor for the exhaustion level that FoodData keeps private.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FoodData.class)
public interface FoodDataAccess {
    @Accessor("exhaustionLevel")
    float sanctuary$exhaustion();
}
