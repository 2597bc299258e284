// Stand-in for JEI's IRecipeCategory: only what Sanctuary calls.
package mezz.jei.api.recipe.category;

public interface IRecipeCategory<T> {
    mezz.jei.api.recipe.types.IRecipeType<T> getRecipeType();
    default net.minecraft.resources.Identifier getIdentifier(T recipe) { return null; }
}
