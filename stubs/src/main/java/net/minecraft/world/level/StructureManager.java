// Stand-in for Minecraft's StructureManager: only what Sanctuary calls.
package net.minecraft.world.level;

/**
 * Structures here report off, give no start and store none, unlike Minecraft, which tracks starts
 * and references per chunk.
 */
public class StructureManager {
    public boolean shouldGenerateStructures() {
        return false;
    }

    public net.minecraft.world.level.levelgen.structure.StructureStart getStartForStructure(net.minecraft.world.level.levelgen.structure.Structure structure, net.minecraft.world.level.chunk.ChunkAccess chunk) {
        return null;
    }

    public void setStartForStructure(net.minecraft.world.level.levelgen.structure.Structure structure, net.minecraft.world.level.levelgen.structure.StructureStart start, net.minecraft.world.level.chunk.ChunkAccess chunk) {
    }

    public void addReference(net.minecraft.world.level.levelgen.structure.StructureStart start) {
    }
}
