// Stand-in for Fabric's BiomeModifications: only what Sanctuary calls.
package net.fabricmc.fabric.api.biome.v1;

public class BiomeModifications {
}
