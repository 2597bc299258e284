// Stand-in for JEI's IJeiFluidIngredient: only what Sanctuary calls.
package mezz.jei.api.fabric.ingredients.fluids;

public class IJeiFluidIngredient {
}
