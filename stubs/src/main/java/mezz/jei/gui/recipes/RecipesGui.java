// Stand-in for JEI's RecipesGui: only what Sanctuary calls.
package mezz.jei.gui.recipes;

public class RecipesGui extends net.minecraft.client.gui.screens.Screen {
    public RecipesGui() { super(net.minecraft.network.chat.Component.translatable("jei.title")); }
}
