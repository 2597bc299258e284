// Stand-in for Minecraft's JigsawStructure: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class JigsawStructure {
}
