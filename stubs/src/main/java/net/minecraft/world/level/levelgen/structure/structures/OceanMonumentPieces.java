// Stand-in for Minecraft's OceanMonumentPieces: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class OceanMonumentPieces {
}
