// Stand-in for Minecraft's WorldDimensions: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

public record WorldDimensions(net.minecraft.world.level.chunk.ChunkGenerator overworld) {
    public WorldDimensions replaceOverworldGenerator(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.world.level.chunk.ChunkGenerator generator) { return new WorldDimensions(generator); }
}
