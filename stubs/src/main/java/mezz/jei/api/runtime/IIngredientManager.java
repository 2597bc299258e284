// Stand-in for JEI's IIngredientManager: only what Sanctuary calls.
package mezz.jei.api.runtime;

public class IIngredientManager {
}
