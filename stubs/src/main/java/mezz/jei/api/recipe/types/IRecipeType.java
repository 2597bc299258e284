// Stand-in for JEI's IRecipeType: only what Sanctuary calls.
package mezz.jei.api.recipe.types;

public interface IRecipeType<T> {
}
