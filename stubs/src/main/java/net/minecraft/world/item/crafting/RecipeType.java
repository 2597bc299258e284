// Stand-in for Minecraft's RecipeType: the kind of a recipe (an entry of BuiltInRegistries.RECIPE_TYPE).
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
}
