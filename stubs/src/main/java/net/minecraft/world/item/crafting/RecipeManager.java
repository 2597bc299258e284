// Stand-in for Minecraft's RecipeManager: only what Sanctuary calls.
package net.minecraft.world.item.crafting;

public class RecipeManager {
}
