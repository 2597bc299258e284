// Stand-in for Minecraft's AbstractRecipeBookScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class AbstractRecipeBookScreen {
}
