// Stand-in for Minecraft's AbstractFurnaceBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class AbstractFurnaceBlockEntity extends net.minecraft.world.level.block.entity.BaseContainerBlockEntity {
    protected int cookingTimer;

    protected int cookingTotalTime;

    protected int litTimeRemaining;

    protected int litTotalTime;

    protected float speedMultiplier;

    protected net.minecraft.world.item.crafting.RecipeManager.CachedCheck<net.minecraft.world.item.crafting.SingleRecipeInput, ? extends net.minecraft.world.item.crafting.AbstractCookingRecipe> quickCheck;

    /**
     * Always 0; Minecraft returns the stack's fuel time.
     */
    protected int getBurnDuration(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.ItemStack stack) {
        return 0;
    }

    /**
     * Empty; Minecraft burns fuel and advances smelting.
     */
    public static void serverTick(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, AbstractFurnaceBlockEntity furnace) {
    }
}
