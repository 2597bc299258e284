// Stand-in for Minecraft's PoolElementStructurePiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public class PoolElementStructurePiece {
}
