// Stand-in for JEI's IRecipeType: only what Sanctuary calls.
package mezz.jei.api.recipe.types;

public interface IRecipeType<T> {
    net.minecraft.resources.Identifier getUid();
    Class<? extends T> getRecipeClass();
}
