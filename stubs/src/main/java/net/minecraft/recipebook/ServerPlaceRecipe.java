// Stand-in for Minecraft's ServerPlaceRecipe: only what Sanctuary calls.
package net.minecraft.recipebook;

public class ServerPlaceRecipe {
}
