// Stand-in for Minecraft's ServerRecipeBook: only what Sanctuary calls.
package net.minecraft.stats;

/**
 * pack() always gives an empty highlight list, where the game's book also tracks highlighted
 * recipes.
 */
public class ServerRecipeBook {
    private final java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.item.crafting.Recipe<?>>> known = new java.util.LinkedHashSet<>();

    public Packed pack() {
        return new Packed(java.util.List.copyOf(known), java.util.List.of());
    }

    public record Packed(java.util.List<net.minecraft.resources.ResourceKey<net.minecraft.world.item.crafting.Recipe<?>>> known, java.util.List<net.minecraft.resources.ResourceKey<net.minecraft.world.item.crafting.Recipe<?>>> highlight) {
    }
}
