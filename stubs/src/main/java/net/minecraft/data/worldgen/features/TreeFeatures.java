// Stand-in for Minecraft's TreeFeatures: only what Sanctuary calls.
package net.minecraft.data.worldgen.features;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * These keys are typed as Feature keys in FEATURE, while in Minecraft the tree keys are
 * configured-feature keys; the registry name, worldgen/configured_feature, is the same.
 */
public class TreeFeatures {
    public static final ResourceKey<Feature> ACACIA = key("acacia");
    public static final ResourceKey<Feature> CHERRY = key("cherry");
    public static final ResourceKey<Feature> DARK_OAK = key("dark_oak");
    public static final ResourceKey<Feature> HUGE_BROWN_MUSHROOM = key("huge_brown_mushroom");
    public static final ResourceKey<Feature> HUGE_RED_MUSHROOM = key("huge_red_mushroom");
    public static final ResourceKey<Feature> JUNGLE_TREE_NO_VINE = key("jungle_tree_no_vine");
    public static final ResourceKey<Feature> MANGROVE = key("mangrove");
    public static final ResourceKey<Feature> PALE_OAK_BONEMEAL = key("pale_oak_bonemeal");
    public static final ResourceKey<Feature> SPRUCE = key("spruce");
    public static final ResourceKey<Feature> SWAMP_OAK = key("swamp_oak");

    private static ResourceKey<Feature> key(String path) {
        return ResourceKey.create(Registries.FEATURE, Identifier.withDefaultNamespace(path));
    }
}
