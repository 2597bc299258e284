// Stand-in for the host's IRecipesGui: only what Sanctuary calls.
package mezz.jei.api.runtime;

public interface IRecipesGui {
    void showTypes(java.util.List<mezz.jei.api.recipe.types.IRecipeType<?>> types);
}
