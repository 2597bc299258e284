// Stand-in for JEI's IRecipeCategory: only what Sanctuary calls.
package mezz.jei.api.recipe.category;

public class IRecipeCategory<T> {
}
