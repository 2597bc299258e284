// Stand-in for Minecraft's Recipe: only what Sanctuary calls.
package net.minecraft.world.item.crafting;

public class Recipe<T> {
}
