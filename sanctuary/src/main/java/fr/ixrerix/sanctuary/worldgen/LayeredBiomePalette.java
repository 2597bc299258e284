/*
 * Chooses one of five biome kinds from a block height lowered by up to 28 blocks for depth and up
 * to 12 for moisture. The result is split into bands at elevations 154 and 214, and the raw depth
 * and moisture values then pick within each band.
 */
package fr.ixrerix.sanctuary.worldgen;

public final class LayeredBiomePalette {
    public enum Kind {MEADOW, FLOWER_MEADOW, LOWER_GROVE, MOSSY_TERRACES, ROCKY_TERRACES}

    private LayeredBiomePalette() {
    }

    public static Kind select(int blockY, float twoDimensionalDepth, float moisture) {
        double elevation = blockY
                - Math.clamp(twoDimensionalDepth, -1.0F, 1.0F) * 28.0F
                - Math.clamp(moisture, -1.0F, 1.0F) * 12.0F;
        // Example: y 180, depth 0.5 and moisture 0 give elevation 166, the middle band, where
        // depth above 0.34 selects ROCKY_TERRACES.
        if (elevation < 154.0) {
            return moisture < -0.30F ? Kind.ROCKY_TERRACES : Kind.MOSSY_TERRACES;
        }
        if (elevation < 214.0) {
            if (twoDimensionalDepth > 0.34F) {
                return Kind.ROCKY_TERRACES;
            }
            return moisture > 0.02F ? Kind.LOWER_GROVE : Kind.MOSSY_TERRACES;
        }
        if (twoDimensionalDepth > 0.22F) {
            return Kind.ROCKY_TERRACES;
        }
        return moisture > -0.12F ? Kind.FLOWER_MEADOW : Kind.MEADOW;
    }
}
