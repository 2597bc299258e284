// Stand-in for Minecraft's MineshaftPieces: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class MineshaftPieces {
}
