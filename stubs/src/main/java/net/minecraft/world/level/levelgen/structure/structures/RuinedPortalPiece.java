// Stand-in for Minecraft's RuinedPortalPiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

/**
 * verticalPlacement stays null here; Minecraft's constructor sets it.
 */
public abstract class RuinedPortalPiece extends net.minecraft.world.level.levelgen.structure.TemplateStructurePiece {
    protected RuinedPortalPiece(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type, int genDepth, net.minecraft.world.level.levelgen.structure.BoundingBox boundingBox) {
        super(type, genDepth, boundingBox);
    }
    public enum VerticalPlacement {
        ON_LAND_SURFACE, PARTLY_BURIED, ON_OCEAN_FLOOR, IN_MOUNTAIN, UNDERGROUND, IN_NETHER
    }
    private VerticalPlacement verticalPlacement;
}
