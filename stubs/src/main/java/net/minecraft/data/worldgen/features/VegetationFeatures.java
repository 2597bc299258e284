// Stand-in for Minecraft's VegetationFeatures: only what Sanctuary calls.
package net.minecraft.data.worldgen.features;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * A Feature key here, where Minecraft's is a configured-feature key.
 */
public class VegetationFeatures {
    public static final ResourceKey<Feature> BAMBOO_NO_PODZOL =
            ResourceKey.create(Registries.FEATURE, Identifier.withDefaultNamespace("bamboo_no_podzol"));
}
