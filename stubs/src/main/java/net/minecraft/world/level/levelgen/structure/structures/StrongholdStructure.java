// Stand-in for Minecraft's StrongholdStructure: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

public abstract class StrongholdStructure extends net.minecraft.world.level.levelgen.structure.Structure {
    protected StrongholdStructure(net.minecraft.world.level.levelgen.structure.Structure.StructureSettings settings) {
        super(settings);
    }
}
