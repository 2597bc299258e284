package fr.ixrerix.sanctuary.mixin;

import net.minecraft.world.level.levelgen.structure.structures.RuinedPortalPiece;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives read access to a ruined portal piece's private verticalPlacement field through a generated
 * accessor method.
 */
@Mixin(RuinedPortalPiece.class)
public interface RuinedPortal23Accessor {
    @Accessor("verticalPlacement")
    RuinedPortalPiece.VerticalPlacement sanctuary$verticalPlacement();
}
