// Stand-in for JEI's IJeiRuntime: only what Sanctuary calls.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IIngredientManager getIngredientManager();
    mezz.jei.api.recipe.IRecipeManager getRecipeManager();
    IRecipesGui getRecipesGui();
}
