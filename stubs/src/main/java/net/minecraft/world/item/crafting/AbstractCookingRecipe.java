// Stand-in for Minecraft's AbstractCookingRecipe: only what Sanctuary calls.
package net.minecraft.world.item.crafting;

public class AbstractCookingRecipe extends net.minecraft.world.item.crafting.Recipe<net.minecraft.world.item.crafting.SingleRecipeInput> {

    /**
     * Always empty here; Minecraft returns the recipe's result.
     */
    public net.minecraft.world.item.ItemStack assemble(net.minecraft.world.item.crafting.SingleRecipeInput input) {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }
}
