// Stand-in for JEI's IJeiIngredientInfoRecipe: only what Sanctuary calls.
package mezz.jei.api.recipe.vanilla;

public interface IJeiIngredientInfoRecipe {
    java.util.List<mezz.jei.api.ingredients.ITypedIngredient<?>> getIngredients();
}
