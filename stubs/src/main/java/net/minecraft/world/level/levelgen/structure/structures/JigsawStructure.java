// Stand-in for Minecraft's JigsawStructure: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

public abstract class JigsawStructure extends net.minecraft.world.level.levelgen.structure.Structure {
    protected JigsawStructure(net.minecraft.world.level.levelgen.structure.Structure.StructureSettings settings) {
        super(settings);
    }
}
