// Stand-in for Minecraft's RecipeHolder: only what Sanctuary calls.
package net.minecraft.world.item.crafting;

public class RecipeHolder<T> {
}
