// Stand-in for Minecraft's ShipwreckPieces: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class ShipwreckPieces {
}
