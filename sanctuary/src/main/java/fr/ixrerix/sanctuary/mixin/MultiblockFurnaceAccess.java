/*
 * Opens the private fuel and cooking counters of any furnace-type block entity for reading and
 * writing. It also exposes the furnace's cached recipe lookup and its burn-duration method, so
 * code outside the class can drive a furnace's burning and cooking progress itself.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractFurnaceBlockEntity.class)
public interface MultiblockFurnaceAccess {
    /**
     * Fuel ticks still burning; MultiblockFurnaceMixin treats any value above zero as lit.
     */
    @Accessor("litTimeRemaining") int sanctuary$heat();
    @Accessor("litTimeRemaining") void sanctuary$heat(int heat);
    @Accessor("litTotalTime") int sanctuary$totalHeat();
    @Accessor("litTotalTime") void sanctuary$totalHeat(int totalHeat);
    @Accessor("speedMultiplier") float sanctuary$speed();
    @Accessor("speedMultiplier") void sanctuary$speed(float speed);
    /**
     * Progress on the current item, which counts up toward cookingTotalTime.
     */
    @Accessor("cookingTimer") int sanctuary$progress();
    @Accessor("cookingTimer") void sanctuary$progress(int progress);
    @Accessor("cookingTotalTime") int sanctuary$total();
    @Accessor("cookingTotalTime") void sanctuary$total(int total);
    @Accessor("quickCheck") RecipeManager.CachedCheck<SingleRecipeInput, ? extends AbstractCookingRecipe> sanctuary$recipes();
    /**
     * Calls the furnace's own burn-time lookup for the stack in the given server level.
     */
    @Invoker("getBurnDuration") int sanctuary$fuel(ServerLevel level, ItemStack stack);
}
