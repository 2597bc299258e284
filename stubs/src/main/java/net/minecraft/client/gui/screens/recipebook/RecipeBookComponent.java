// Stand-in for Minecraft's RecipeBookComponent: only what Sanctuary calls.
package net.minecraft.client.gui.screens.recipebook;

public class RecipeBookComponent {
}
