// Stand-in for Fabric's BiomeModifications: only what Sanctuary calls.
package net.fabricmc.fabric.api.biome.v1;

public class BiomeModifications {
    /** Every feature added, in order: the stand-in does not generate biomes. */
    public static final java.util.List<net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.placement.PlacedFeature>> FEATURES = new java.util.ArrayList<>();

    public static void addFeature(java.util.function.Predicate<BiomeSelectionContext> selector, net.minecraft.world.level.levelgen.GenerationStep.Decoration step, net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.placement.PlacedFeature> feature) {
        // Unlike Fabric, this ignores the selector and the step.
        FEATURES.add(feature);
    }
}
