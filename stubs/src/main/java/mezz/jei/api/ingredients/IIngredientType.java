// Stand-in for JEI's IIngredientType: only what Sanctuary calls.
package mezz.jei.api.ingredients;

public class IIngredientType<T> {
}
