// Stand-in for Minecraft's Biome: only what Sanctuary calls.
package net.minecraft.world.level.biome;

public class Biome {
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<Biome>> CODEC = com.mojang.serialization.Codec.of("biome");

    public enum Precipitation {
        NONE, RAIN, SNOW
    }

    /**
     * Both checks are fixed false here, unlike Minecraft, which reads the biome's climate.
     */
    public boolean hasPrecipitation() {
        return false;
    }

    public boolean coldEnoughToSnow(net.minecraft.core.BlockPos pos, int seaLevel) {
        return false;
    }
}
