// Stand-in for Minecraft's Recipe: only what Sanctuary calls.
package net.minecraft.world.item.crafting;

public class Recipe<T> {

    /**
     * Null here, while every Minecraft recipe has a type.
     */
    public net.minecraft.world.item.crafting.RecipeType<?> getType() {
        return null;
    }
    public java.util.List<net.minecraft.world.item.crafting.display.RecipeDisplay> display() { return java.util.List.of(); }
}
