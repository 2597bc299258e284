// Stand-in for Minecraft's FoodProperties: only what Sanctuary calls.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
