// Stand-in for the host's ColorResolver: only what Sanctuary calls.
package net.minecraft.world.level;

public interface ColorResolver {
    int getColor(net.minecraft.world.level.biome.Biome biome, double x, double z);
}
