// Stand-in for Minecraft's Biomes: only what Sanctuary calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Biomes {
    public static final ResourceKey<Biome> SWAMP = key("swamp");
    public static final ResourceKey<Biome> LUSH_CAVES = key("lush_caves");
    public static final ResourceKey<Biome> DRIPSTONE_CAVES = key("dripstone_caves");
    public static final ResourceKey<Biome> SULFUR_CAVES = key("sulfur_caves");
    public static final ResourceKey<Biome> DEEP_DARK = key("deep_dark");

    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(path));
    }
}
