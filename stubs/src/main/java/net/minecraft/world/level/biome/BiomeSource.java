// Stand-in for Minecraft's BiomeSource: only what Sanctuary calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class BiomeSource {
    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public abstract BiomeResolver createResolver(Climate.Sampler sampler);

    @Deprecated
    public BiomeResolver createResolverForChunk(Climate.Sampler sampler, int minQuartX, int minQuartY, int minQuartZ,
                                                int quartSizeX, int quartSizeY, int quartSizeZ) {
        return createResolver(sampler);
    }

    public BiomeResolver createUncachedResolver(RandomState random) {
        return createResolver(new Climate.Sampler());
    }
}
