// Stand-in for Minecraft's FlatLevelSource: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

public class FlatLevelSource extends net.minecraft.world.level.chunk.ChunkGenerator {
    public FlatLevelSource(net.minecraft.world.level.biome.BiomeSource biomeSource) {
        super(biomeSource);
    }

    /**
     * This returns null here, where Minecraft returns the flat generator's codec.
     */
    @Override
    protected com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.chunk.ChunkGenerator> codec() {
        return null;
    }
}
