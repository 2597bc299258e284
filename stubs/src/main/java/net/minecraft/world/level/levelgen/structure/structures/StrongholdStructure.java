// Stand-in for Minecraft's StrongholdStructure: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class StrongholdStructure {
}
