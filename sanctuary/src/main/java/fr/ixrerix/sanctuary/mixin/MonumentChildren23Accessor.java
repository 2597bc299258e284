/*
 * Exposes the child-piece list of an ocean monument's main building piece, through a cast to this
 * interface, so code outside the class can reach those pieces.
 */
package fr.ixrerix.sanctuary.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentPieces;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(OceanMonumentPieces.MonumentBuilding.class)
public interface MonumentChildren23Accessor {
    @Accessor("childPieces")
    List<StructurePiece> sanctuary$children();
}
