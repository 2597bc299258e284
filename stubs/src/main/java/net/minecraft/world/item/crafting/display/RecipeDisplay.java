// Stand-in for Minecraft's RecipeDisplay: only what Sanctuary calls.
package net.minecraft.world.item.crafting.display;

public class RecipeDisplay {
    public net.minecraft.world.item.crafting.display.SlotDisplay result() { return new net.minecraft.world.item.crafting.display.SlotDisplay(); }
}
