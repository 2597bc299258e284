// Stand-in for Minecraft's JungleTemplePiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class JungleTemplePiece {
}
