// Stand-in for JEI's IRecipeManager: only what Sanctuary calls.
package mezz.jei.api.recipe;

public class IRecipeManager {
}
