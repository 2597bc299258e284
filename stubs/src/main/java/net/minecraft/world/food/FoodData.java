// Stand-in for Minecraft's FoodData: only what Sanctuary calls.
package net.minecraft.world.food;

public class FoodData {
}
