// Stand-in for Minecraft's Structure: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
    public static final com.mojang.serialization.Codec<Structure> DIRECT_CODEC = com.mojang.serialization.Codec.of("structure");
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /**
     * Ignores the factory and returns a placeholder, where Minecraft builds a codec that reads the
     * settings and applies the factory.
     */
    protected static <S extends Structure> com.mojang.serialization.MapCodec<S> simpleCodec(java.util.function.Function<StructureSettings, S> factory) {
        return com.mojang.serialization.MapCodec.of("structure");
    }

    public net.minecraft.core.HolderSet<net.minecraft.world.level.biome.Biome> biomes() {
        return settings.biomes();
    }

    public abstract StructureType<?> type();

    protected abstract java.util.Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** Asks the structure for its generation point and collects the pieces it builds there into a start. */
    public StructureStart generate(net.minecraft.core.Holder<Structure> holder, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.core.RegistryAccess registries, net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.world.level.biome.BiomeSource biomeSource, net.minecraft.world.level.biome.Climate.Sampler sampler, net.minecraft.world.level.levelgen.RandomState randomState, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates, long seed, net.minecraft.world.level.ChunkPos chunkPos, int references, net.minecraft.world.level.LevelHeightAccessor heightAccessor, java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> validBiome) {
        GenerationContext context = new GenerationContext(registries, generator, biomeSource, randomState, templates, seed, chunkPos, heightAccessor, validBiome);
        var builder = new net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder();
        // Unlike Minecraft, the biome at the returned position is not checked, and a start with no
        // pieces is returned as is instead of Minecraft's invalid start.
        findGenerationPoint(context).ifPresent(stub -> stub.generator().accept(builder));
        return new StructureStart(this, chunkPos, references, builder.build());
    }

    public record StructureSettings(net.minecraft.core.HolderSet<net.minecraft.world.level.biome.Biome> biomes) {
    }

    public record GenerationContext(net.minecraft.core.RegistryAccess registryAccess, net.minecraft.world.level.chunk.ChunkGenerator chunkGenerator, net.minecraft.world.level.biome.BiomeSource biomeSource, net.minecraft.world.level.levelgen.RandomState randomState, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplateManager, long seed, net.minecraft.world.level.ChunkPos chunkPos, net.minecraft.world.level.LevelHeightAccessor heightAccessor, java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> validBiome) {
    }

    public record GenerationStub(net.minecraft.core.BlockPos position, java.util.function.Consumer<net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder> generator) {
    }
}
