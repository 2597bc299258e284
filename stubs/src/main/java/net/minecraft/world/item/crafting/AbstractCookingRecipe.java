// Stand-in for Minecraft's AbstractCookingRecipe: only what Sanctuary calls.
package net.minecraft.world.item.crafting;

public class AbstractCookingRecipe {
}
