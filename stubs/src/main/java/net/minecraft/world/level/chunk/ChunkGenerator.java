// Stand-in for Minecraft's ChunkGenerator: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    public static final Codec<ChunkGenerator> CODEC = Codec.of("chunk_generator");

    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /**
     * This completes at once and leaves the chunk untouched, while Minecraft fills the chunk's
     * biomes from the biome source.
     */
    public CompletableFuture<ChunkAccess> createBiomes(RandomState random, Blender blender, StructureManager structures, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }

    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState random,
                                                       StructureManager structures, BiomeManager manager,
                                                       WorldGenRegion region, Set<Holder<Biome>> biomes) {
        // This returns the chunk unchanged, so no terrain is placed.
        return CompletableFuture.completedFuture(chunk);
    }

    public void createStructures(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures,
                                 ChunkAccess chunk, StructureTemplateManager templates, ResourceKey<Level> dimension) {
    }

    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }

    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    /**
     * Depth, minimum Y and sea level are fixed values here; real generators report their own
     * settings.
     */
    public int getGenDepth() {
        return 384;
    }

    public int getMinY() {
        return 0;
    }

    public int getSeaLevel() {
        return 63;
    }

    public int getSpawnHeight(LevelHeightAccessor level) {
        return 64;
    }

    /**
     * This is always the level's minimum Y, whatever the column holds.
     */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return level.getMinY();
    }

    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        return new NoiseColumn(level.getMinY(), new net.minecraft.world.level.block.state.BlockState[0]);
    }

    public void addDebugScreenInfo(List<String> text, RandomState random, BlockPos pos, SamplerContext context) {
    }

    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
                                                                    BlockPos origin, int radius, boolean skipReferenced) {
        // This is always null here, while Minecraft searches for the nearest matching structure.
        return null;
    }
}
