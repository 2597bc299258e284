// Stand-in for JEI's IJeiIngredientInfoRecipe: only what Sanctuary calls.
package mezz.jei.api.recipe.vanilla;

public class IJeiIngredientInfoRecipe {
}
