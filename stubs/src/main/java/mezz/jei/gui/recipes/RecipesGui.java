// Stand-in for JEI's RecipesGui: only what Sanctuary calls.
package mezz.jei.gui.recipes;

public class RecipesGui {
}
