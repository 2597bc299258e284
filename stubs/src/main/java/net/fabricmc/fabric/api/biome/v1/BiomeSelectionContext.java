// Stand-in for Fabric's BiomeSelectionContext: only what Sanctuary calls.
package net.fabricmc.fabric.api.biome.v1;

public interface BiomeSelectionContext {
    boolean hasTag(net.minecraft.tags.TagKey<net.minecraft.world.level.biome.Biome> tag);
}
