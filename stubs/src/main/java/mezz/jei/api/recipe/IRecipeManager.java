// Stand-in for JEI's IRecipeManager: only what Sanctuary calls.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.stream.Stream;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

public interface IRecipeManager {
    /** A query over recipe categories. */
    interface IRecipeCategoriesLookup { IRecipeCategoriesLookup includeHidden(); Stream<IRecipeCategory<?>> get(); }
    /** A query over the recipes of one type. */
    interface IRecipeLookup<R> { IRecipeLookup<R> includeHidden(); Stream<R> get(); }
    IRecipeCategoriesLookup createRecipeCategoryLookup();
    <R> IRecipeLookup<R> createRecipeLookup(IRecipeType<R> type);
    <R> void hideRecipes(IRecipeType<R> type, Collection<R> recipes);
    <R> void unhideRecipes(IRecipeType<R> type, Collection<R> recipes);
}
