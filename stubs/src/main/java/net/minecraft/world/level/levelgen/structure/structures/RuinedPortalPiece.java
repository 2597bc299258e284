// Stand-in for Minecraft's RuinedPortalPiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class RuinedPortalPiece {
}
