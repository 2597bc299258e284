// Stand-in for Minecraft's RecipeManager: only what Sanctuary calls.
package net.minecraft.world.item.crafting;

public class RecipeManager {
    public interface CachedCheck<I, T extends Recipe<?>> {
        java.util.Optional<RecipeHolder<T>> getRecipeFor(I input, net.minecraft.server.level.ServerLevel level);
    }

    /**
     * Always empty here; Minecraft lists every loaded recipe.
     */
    public java.util.Collection<RecipeHolder<?>> getRecipes() {
        return java.util.List.of();
    }
}
