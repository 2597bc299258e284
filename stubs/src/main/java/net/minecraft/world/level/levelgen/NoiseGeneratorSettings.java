// Stand-in for Minecraft's NoiseGeneratorSettings: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.Optional;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
                                     NoiseRouter noiseRouter, Object materialRule, List<?> spawnTarget,
                                     int seaLevel, boolean aquifersEnabled, Optional<?> disableMobGeneration,
                                     boolean useLegacyRandomSource, Optional<?> debugFunctions) {
}
